/* Stand-in for the Bukkit/Paper API type org.bukkit.command.CommandSender (no registry serves it). */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);
    @Override void sendMessage(Component message);
    String getName();
    Server getServer();
}
