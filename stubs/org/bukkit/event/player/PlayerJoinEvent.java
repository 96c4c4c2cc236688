/* Stand-in for the Bukkit/Paper API type org.bukkit.event.player.PlayerJoinEvent (no registry serves it). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) { super(who); }
}
