/* Stand-in for the Bukkit/Paper API type org.bukkit.command.CommandMap (no registry serves it). */
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String name);
    boolean dispatch(CommandSender sender, String commandLine);
    List<String> tabComplete(CommandSender sender, String commandLine);
    Map<String, Command> getKnownCommands();
}
