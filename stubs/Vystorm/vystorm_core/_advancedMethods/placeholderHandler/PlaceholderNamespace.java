/* Stand-in for the Vystorm core library: PlaceholderNamespace (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** One plug-in's placeholders: per-player values, resolvers taking arguments, globals and ranking boards. */
public final class PlaceholderNamespace {
    public record Ranking(String id, RankingInfo info, RankingSource source) {}

    final Plugin plugin;
    private final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();
    final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    PlaceholderNamespace(Plugin plugin) {
        this.plugin = plugin;
    }

    public PlaceholderNamespace player(String name, String description, Function<Player, Object> value) {
        return add(PlaceholderValue.viewer(name, value).description(description));
    }

    public PlaceholderNamespace add(PlaceholderValue value) {
        values.put(value.name, value);
        return this;
    }

    public PlaceholderNamespace resolver(String name, String description, String argHint,
            Function<PlaceholderContext, Object> value) {
        return add(new PlaceholderValue(name, null, value, argHint).description(description));
    }

    public PlaceholderNamespace global(String name, String description, Supplier<Object> value) {
        return add(new PlaceholderValue(name, null, ctx -> value.get(), "").description(description));
    }

    public PlaceholderNamespace ranking(String id, RankingInfo info, RankingSource source) {
        rankings.put(id, new Ranking(id, info, source));
        return this;
    }

    public void removeRanking(String id) { rankings.remove(id); }

    /** The value of "name" or "name_args" (the longest registered name wins); null when unknown. */
    Object resolve(Player viewer, String body) {
        PlaceholderValue match = values.values().stream()
                .filter(v -> body.equals(v.name) || body.startsWith(v.name + "_"))
                .max(Comparator.comparingInt(v -> v.name.length())).orElse(null);
        if (match == null) return null;
        String rest = body.length() > match.name.length() ? body.substring(match.name.length() + 1) : null;
        return match.value(viewer, rest);
    }
}
