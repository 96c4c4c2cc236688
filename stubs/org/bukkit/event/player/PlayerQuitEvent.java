/* Stand-in for the Bukkit/Paper API type org.bukkit.event.player.PlayerQuitEvent (no registry serves it). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) { super(who); }
}
