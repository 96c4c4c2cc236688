/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityTameEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * Has no getHandlers or static getHandlerList, which Bukkit events require.
 */
public class EntityTameEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final AnimalTamer owner;
    public EntityTameEvent(LivingEntity entity, AnimalTamer owner) { super(entity); this.owner = owner; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public AnimalTamer getOwner() { return owner; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
