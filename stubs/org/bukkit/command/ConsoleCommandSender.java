/* Stand-in for the Bukkit/Paper API type org.bukkit.command.ConsoleCommandSender (no registry serves it). */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
