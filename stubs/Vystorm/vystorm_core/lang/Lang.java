/* Stand-in for the Vystorm core library: Lang (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's texts from lang/<locale>.yml in its jar: dotted keys, {name} placeholders, a missing key shows as itself. */
public final class Lang {
    static final String DEFAULT_LOCALE = "en";
    private final Plugin plugin;
    private final Map<String, Map<String, String>> tables = new ConcurrentHashMap<>();

    Lang(Plugin plugin) { this.plugin = plugin; }

    public void reload() { tables.clear(); }

    /** The raw text of a key, or null when no locale file has it. */
    public String find(String locale, String key) {
        String text = table(locale).get(key);
        return text == null && !DEFAULT_LOCALE.equals(locale) ? table(DEFAULT_LOCALE).get(key) : text;
    }

    /** The stand-in's players all use English. */
    public static String locale(CommandSender viewer) { return DEFAULT_LOCALE; }

    public String plain(String locale, String key) {
        String text = find(locale, key);
        return text == null ? key : text;
    }

    public String plain(CommandSender viewer, String key, Object... kv) { return fill(plain(locale(viewer), key), kv); }

    public Component component(Player viewer, String key, Object... kv) { return Component.text(plain(viewer, key, kv)); }

    public List<Component> lines(Player viewer, String key, Object... kv) {
        List<Component> out = new ArrayList<>();
        for (String line : plain(viewer, key, kv).split("\n", -1)) out.add(Component.text(line));
        return out;
    }

    public void send(CommandSender to, String key, Object... kv) {
        for (String line : plain(to, key, kv).split("\n", -1)) to.sendMessage(Component.text(line));
    }

    public void actionBar(Player player, String key, Object... kv) { player.sendActionBar(component(player, key, kv)); }

    public String ref(String key) { return "lang:" + plugin.getName() + ":" + key; }

    /** Plain text of a ref made by any plug-in's Lang; other text comes back unchanged. */
    public String resolve(CommandSender viewer, String refOrText) { return text(viewer, refOrText); }

    public static String text(CommandSender viewer, String refOrText) {
        if (refOrText == null || !refOrText.startsWith("lang:")) return refOrText;
        int split = refOrText.indexOf(':', 5);
        if (split < 0) return refOrText;
        Lang lang = LangService.of(refOrText.substring(5, split));
        String key = refOrText.substring(split + 1);
        return lang == null ? key : lang.plain(viewer, key);
    }

    /** Replaces {name} with the value that follows the name in the alternating name/value list. */
    public static String fill(String text, Object... kv) {
        if (kv == null) return text;
        for (int i = 0; i + 1 < kv.length; i += 2)
            text = text.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        return text;
    }

    private Map<String, String> table(String locale) {
        return tables.computeIfAbsent(locale, this::read);
    }

    private Map<String, String> read(String locale) {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = plugin.getResource("lang/" + locale + ".yml")) {
            if (in != null) flatten("", new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)), out);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Language file lang/" + locale + ".yml not readable", e);
        }
        return out;
    }

    private static void flatten(String prefix, Object node, Map<String, String> out) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((k, v) -> flatten(prefix + k + (v instanceof Map ? "." : ""), v, out));
        } else if (node instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object o : list) lines.add(String.valueOf(o));
            out.put(prefix, String.join("\n", lines));
        } else if (node != null) {
            out.put(prefix, String.valueOf(node));
        }
    }
}
