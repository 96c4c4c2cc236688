/* Stand-in for the Vystorm core library: PlaceholderValue (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A placeholder value; viewer values may be cached per viewer for a number of server ticks. */
public final class PlaceholderValue {
    private record Cached(int tick, Object value) {}

    final String name;
    private final Function<Player, Object> perViewer;
    private final Function<PlaceholderContext, Object> withContext;
    private final int args;
    private int cacheTicks;
    String description;
    private final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    PlaceholderValue(String name, Function<Player, Object> perViewer, Function<PlaceholderContext, Object> withContext,
            String argHint) {
        this.name = name;
        this.perViewer = perViewer;
        this.withContext = withContext;
        this.args = Math.max(1, argHint == null ? 1 : argHint.split("<", -1).length - 1);
    }

    public static PlaceholderValue viewer(String name, Function<Player, Object> value) {
        return new PlaceholderValue(name, value, null, "");
    }

    public PlaceholderValue cacheTicks(int ticks) {
        cacheTicks = ticks;
        return this;
    }

    public PlaceholderValue description(String text) {
        description = text;
        return this;
    }

    Object value(Player viewer, String rest) {
        if (withContext != null)
            return withContext.apply(new PlaceholderContext(viewer == null ? null : viewer.getUniqueId(),
                    rest == null ? new String[0] : rest.split("_", args)));
        if (viewer == null || rest != null) return null;
        if (cacheTicks <= 0) return perViewer.apply(viewer);
        int now = Bukkit.getCurrentTick();
        Cached hit = cache.get(viewer.getUniqueId());
        if (hit != null && now - hit.tick() < cacheTicks) return hit.value();
        Object value = perViewer.apply(viewer);
        cache.put(viewer.getUniqueId(), new Cached(now, value));
        return value;
    }
}
