/* Stand-in for the Bukkit/Paper API type org.bukkit.command.Command (no registry serves it). */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String description, usageMessage;
    private List<String> aliases;
    private CommandMap map;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name; this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Bukkit's default: online player names starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Offers every online player, while Bukkit skips those a player sender cannot see.
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<String> getAliases() { return aliases; }
    public boolean register(CommandMap commandMap) { if (map != null && map != commandMap) return false; map = commandMap; return true; }
    public boolean unregister(CommandMap commandMap) {
        if (map != commandMap && map != null) return false;
        // Also removes this command from the map's known commands; Bukkit's unregister only clears
        // its own link to the map.
        commandMap.getKnownCommands().values().removeIf(c -> c == this);
        map = null;
        return true;
    }
    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
