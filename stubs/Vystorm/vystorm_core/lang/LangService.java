/* Stand-in for the Vystorm core library: the lang() service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

public final class LangService {
    private static final Map<String, Lang> BY_PLUGIN = new ConcurrentHashMap<>();

    /** Loads the plug-in's lang/<locale>.yml files from its jar; registering again replaces the old Lang. */
    public Lang register(Plugin plugin) {
        Lang lang = new Lang(plugin);
        BY_PLUGIN.put(plugin.getName(), lang);
        return lang;
    }

    public static Lang of(String pluginName) { return BY_PLUGIN.get(pluginName); }
}
