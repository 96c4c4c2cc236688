/* Stand-in for the Vystorm core library: the command() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Registers CommandSpec trees as server commands and keeps them per plug-in. */
public final class Commands {
    private final Map<String, List<SpecCommand>> byPlugin = new ConcurrentHashMap<>();
    private final Plugin core;

    public Commands(Plugin core) { this.core = core; }

    public void register(Plugin plugin, Lang lang, CommandSpec spec) {
        CommandMap map = Bukkit.getServer().getCommandMap();
        List<SpecCommand> mine = byPlugin.computeIfAbsent(plugin.getName(), n -> new ArrayList<>());
        for (SpecCommand old : List.copyOf(mine))
            if (old.spec.name.equals(spec.name)) { remove(map, old); mine.remove(old); }
        SpecCommand command = new SpecCommand(plugin, lang, spec);
        map.register(plugin.getName().toLowerCase(Locale.ROOT), command);
        mine.add(command);
    }

    /** Visibility is evaluated on every use, so only the clients' command lists would need sending again. */
    public void refresh() {
        core.getLogger().fine("Command lists re-sent to " + Bukkit.getOnlinePlayers().size() + " players");
    }

    /** Removes a plug-in's commands from the command map (on disable). */
    public void drop(Plugin plugin) {
        List<SpecCommand> mine = byPlugin.remove(plugin.getName());
        if (mine == null) return;
        CommandMap map = Bukkit.getServer().getCommandMap();
        for (SpecCommand command : mine) remove(map, command);
    }

    /** One line per command branch the sender may use: "/root sub <arg> - description". */
    public List<String> help(Plugin plugin, CommandSender sender) {
        List<String> out = new ArrayList<>();
        for (SpecCommand command : byPlugin.getOrDefault(plugin.getName(), List.of()))
            command.help(sender, command.spec, "commands." + command.spec.name, "/" + command.spec.name, out);
        return out;
    }

    private static void remove(CommandMap map, Command command) {
        command.unregister(map);
    }

    static final class SpecCommand extends Command {
        final Plugin plugin;
        final Lang lang;
        final CommandSpec spec;

        SpecCommand(Plugin plugin, Lang lang, CommandSpec spec) {
            super(spec.name, lang.plain(Lang.locale(null), "commands." + spec.name + ".description"),
                    "/" + spec.name, spec.aliases);
            this.plugin = plugin;
            this.lang = lang;
            this.spec = spec;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] raw) {
            String[] args = Arrays.stream(raw).filter(s -> !s.isEmpty()).toArray(String[]::new);
            run(sender, spec, "commands." + spec.name, "/" + spec.name, args, 0);
            return true;
        }

        private void run(CommandSender sender, CommandSpec node, String key, String path, String[] a, int i) {
            if (i < a.length && !node.subs.isEmpty()) {
                CommandSpec sub = sub(sender, node, key, a[i]);
                if (sub != null) {
                    if (sub.permission != null && !sender.hasPermission(sub.permission)) {
                        tell(sender, "You do not have permission.");
                    } else if (sub.playerOnly && !(sender instanceof Player)) {
                        tell(sender, "Only players can use this command.");
                    } else {
                        String subKey = key + ".sub." + sub.name;
                        run(sender, sub, subKey, path + " " + word(sender, subKey, sub.name), a, i + 1);
                    }
                    return;
                }
                if (node.args.isEmpty()) {
                    tell(sender, "Unknown subcommand. Try " + path + " " + subList(sender, node, key));
                    return;
                }
            }
            if (node.executor == null) {
                tell(sender, "Usage: " + path + " " + subList(sender, node, key));
                return;
            }
            Map<String, String> values = new LinkedHashMap<>();
            int j = i;
            for (Arg<?> arg : node.args) {
                if (j >= a.length) {
                    if (arg.optional) continue;
                    tell(sender, usage(sender, node, path));
                    return;
                }
                if (arg.kind == Arg.Kind.GREEDY) {
                    values.put(arg.name, String.join(" ", Arrays.copyOfRange(a, j, a.length)));
                    j = a.length;
                } else values.put(arg.name, a[j++]);
            }
            if (j < a.length) {
                tell(sender, usage(sender, node, path));
                return;
            }
            try {
                node.executor.accept(new CommandSpec.Ctx(sender, lang, spec.name, values));
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing " + path, e);
                tell(sender, "An internal error occurred while running this command.");
            }
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            if (args.length == 0) return List.of();
            return complete(sender, spec, "commands." + spec.name, args, 0);
        }

        private List<String> complete(CommandSender sender, CommandSpec node, String key, String[] a, int i) {
            List<String> out = new ArrayList<>();
            String last = a[a.length - 1];
            if (!node.subs.isEmpty()) {
                if (i < a.length - 1) {
                    CommandSpec sub = sub(sender, node, key, a[i]);
                    if (sub != null) return sub.usableBy(sender)
                            ? complete(sender, sub, key + ".sub." + sub.name, a, i + 1) : List.of();
                    if (node.args.isEmpty()) return List.of();
                } else {
                    for (CommandSpec sub : node.subs)
                        if (sub.usableBy(sender)) out.add(word(sender, key + ".sub." + sub.name, sub.name));
                }
            }
            int j = i;
            for (Arg<?> arg : node.args) {
                if (j >= a.length) break;
                if (arg.kind == Arg.Kind.GREEDY || j == a.length - 1) {
                    String prefix = arg.kind == Arg.Kind.GREEDY ? String.join(" ", Arrays.copyOfRange(a, j, a.length)) : a[j];
                    out.addAll(filter(suggest(sender, arg, prefix), prefix));
                    return i == a.length - 1 ? filter(out, last) : out;
                }
                j++;
            }
            return filter(out, last);
        }

        private List<String> suggest(CommandSender sender, Arg<?> arg, String prefix) {
            if (arg.suggestions != null) {
                try {
                    List<String> list = arg.suggestions.apply(new CommandSpec.Ctx(sender, lang, spec.name, Map.of()), prefix);
                    return list == null ? List.of() : list;
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Suggestions for <" + arg.name + "> failed", e);
                    return List.of();
                }
            }
            if (arg.kind != Arg.Kind.PLAYER) return List.of();
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return names;
        }

        private static List<String> filter(List<String> list, String prefix) {
            String p = prefix.toLowerCase(Locale.ROOT);
            return list.stream().filter(s -> s != null && s.toLowerCase(Locale.ROOT).startsWith(p)).distinct().toList();
        }

        /** The visible sub named by its literal or localized word, case-insensitive. */
        private CommandSpec sub(CommandSender sender, CommandSpec node, String key, String typed) {
            for (CommandSpec sub : node.subs)
                if (sub.visible() && (typed.equalsIgnoreCase(sub.name)
                        || typed.equalsIgnoreCase(word(sender, key + ".sub." + sub.name, sub.name)))) return sub;
            return null;
        }

        private String word(CommandSender sender, String key, String fallback) {
            String text = lang.find(Lang.locale(sender), key + ".name");
            return text == null ? fallback : text;
        }

        private String subList(CommandSender sender, CommandSpec node, String key) {
            List<String> words = new ArrayList<>();
            for (CommandSpec sub : node.subs)
                if (sub.usableBy(sender)) words.add(word(sender, key + ".sub." + sub.name, sub.name));
            return "<" + String.join("|", words) + ">";
        }

        private String usage(CommandSender sender, CommandSpec node, String path) {
            StringBuilder text = new StringBuilder("Usage: ").append(path);
            for (Arg<?> arg : node.args) {
                String shown = lang.find(Lang.locale(sender), "commands." + spec.name + ".args." + arg.name);
                shown = shown == null ? arg.name : shown;
                text.append(arg.optional ? " [" + shown + "]" : " <" + shown + ">");
            }
            return text.toString();
        }

        void help(CommandSender sender, CommandSpec node, String key, String path, List<String> out) {
            if (node.executor != null) {
                String usage = usage(sender, node, path).substring("Usage: ".length());
                String description = lang.find(Lang.locale(sender), key + ".description");
                out.add(description == null ? usage : usage + " - " + description);
            }
            for (CommandSpec sub : node.subs)
                if (sub.usableBy(sender)) {
                    String subKey = key + ".sub." + sub.name;
                    help(sender, sub, subKey, path + " " + word(sender, subKey, sub.name), out);
                }
        }

        private static void tell(CommandSender sender, String text) { sender.sendMessage(Component.text(text)); }
    }
}
