/* Stand-in for the server's command map behind org.bukkit.command.CommandMap: registration, dispatch and completion. */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class StandInCommandMap implements CommandMap {
    private final StandInServer server;
    private final Map<String, Command> known = new LinkedHashMap<>();
    private final Map<Command, String> prefixes = new HashMap<>();

    StandInCommandMap(StandInServer server) { this.server = server; }

    /** Registers the name (if free), each free alias and always "prefix:name" / "prefix:alias". */
    @Override public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        boolean registered = known.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            known.putIfAbsent(a, command);
            known.putIfAbsent(prefix + ":" + a, command);
        }
        known.put(prefix + ":" + name, command);
        prefixes.put(command, prefix);
        command.register(this);
        return registered;
    }
    @Override public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Map<String, Command> getKnownCommands() { return known; }

    void unregisterPrefix(String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        for (Command c : List.copyOf(prefixes.keySet())) if (p.equals(prefixes.get(c))) { c.unregister(this); prefixes.remove(c); }
    }

    @Override public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        Command command = getCommand(parts[0]);
        // The unknown-command text is sent from here. In Bukkit's SimpleCommandMap, dispatch only
        // returns false and the server sends that message.
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in " + command, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions for a partly typed line; a trailing space yields an empty last argument. */
    @Override public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> names = new ArrayList<>();
            // Every known label matching the typed start is offered here with no permission check.
            // Bukkit lists only the commands the sender may use.
            for (String k : known.keySet()) if (k.startsWith(parts[0].toLowerCase(Locale.ROOT))) names.add("/" + k);
            return names;
        }
        Command command = getCommand(parts[0]);
        if (command == null) return null;
        try {
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
            return null;
        }
    }
}
