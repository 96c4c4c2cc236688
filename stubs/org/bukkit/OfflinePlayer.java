/* Stand-in for the Bukkit/Paper API type org.bukkit.OfflinePlayer (no registry serves it). */
package org.bukkit;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator, AnimalTamer {
    boolean isOnline();
    Player getPlayer();
}
