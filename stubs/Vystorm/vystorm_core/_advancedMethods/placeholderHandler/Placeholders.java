/* Stand-in for the Vystorm core library: the placeholders() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Namespaces of %ns_name% and %ns_name_arg% placeholders. */
public final class Placeholders implements PlaceholderInterface {
    private static final Pattern TOKEN = Pattern.compile("%([A-Za-z0-9-]+)_([^%\\s]+)%");
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    @Override
    public PlaceholderNamespace register(Plugin plugin, String namespace) {
        return namespaces.compute(namespace.toLowerCase(java.util.Locale.ROOT),
                (ns, old) -> old != null && old.plugin == plugin ? old : new PlaceholderNamespace(plugin));
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespaces.get(namespace.toLowerCase(java.util.Locale.ROOT)));
    }

    /** Replaces every known placeholder in the text for the viewer (null: no viewer); unknown ones stay as typed. */
    public String resolve(Player viewer, String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderNamespace ns = namespaces.get(m.group(1).toLowerCase(java.util.Locale.ROOT));
            Object value = ns == null ? null : ns.resolve(viewer, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
        }
        return m.appendTail(out).toString();
    }

    /** The ranking board with this id in any namespace, or null. */
    public PlaceholderNamespace.Ranking ranking(String id) {
        for (PlaceholderNamespace ns : namespaces.values()) {
            PlaceholderNamespace.Ranking ranking = ns.rankings.get(id);
            if (ranking != null) return ranking;
        }
        return null;
    }
}
