/* Stand-in for the Bukkit/Paper API type org.bukkit.event.player.PlayerEvent (no registry serves it). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;
    protected PlayerEvent(Player who) { player = who; }
    protected PlayerEvent(Player who, boolean async) { super(async); player = who; }
    public final Player getPlayer() { return player; }
}
