/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.EntityTeleportEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTeleportEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private Location from, to;
    public EntityTeleportEvent(Entity what, Location from, Location to) { super(what); this.from = from; this.to = to; }
    /**
     * Bukkit also offers getFrom, setFrom and setTo; this stub doesn't.
     */
    public Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
