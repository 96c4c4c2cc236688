/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityMountEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Like the other event stubs, it has no getHandlers or getHandlerList.
 */
public class EntityMountEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final Entity mount;
    public EntityMountEvent(Entity what, Entity mount) { super(what); this.mount = mount; }
    public Entity getMount() { return mount; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
