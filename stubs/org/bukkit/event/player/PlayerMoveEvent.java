/* Stand-in for the Bukkit/Paper API type org.bukkit.event.player.PlayerMoveEvent (no registry serves it). */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private Location from, to;
    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }
    /**
     * Bukkit also offers getFrom, setFrom and setTo; this stub doesn't.
     */
    public Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
