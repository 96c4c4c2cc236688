/* Stand-in for the Bukkit/Paper API type org.bukkit.event.entity.PlayerLeashEntityEvent (no registry serves it). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike the Bukkit event, declares neither getHandlers nor the static getHandlerList.
 */
public class PlayerLeashEntityEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Entity leashHolder, entity;
    private final Player player;
    public PlayerLeashEntityEvent(Entity what, Entity leashHolder, Player leasher) { this.entity = what; this.leashHolder = leashHolder; this.player = leasher; }
    public Entity getEntity() { return entity; }
    public Entity getLeashHolder() { return leashHolder; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
