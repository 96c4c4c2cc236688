/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityDismountEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Lacks the getHandlers and static getHandlerList methods every Bukkit event declares.
 */
public class EntityDismountEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final Entity dismounted;
    public EntityDismountEvent(Entity what, Entity dismounted) { super(what); this.dismounted = dismounted; }
    public Entity getDismounted() { return dismounted; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
