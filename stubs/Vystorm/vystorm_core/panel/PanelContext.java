/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** What a render (or context fallback) gets: the viewer, the open argument and the owning plug-in's texts. */
public final class PanelContext {
    private final Plugin plugin;
    private final Player player;
    private final String arg;

    PanelContext(Plugin plugin, Player player, String arg) { this.plugin = plugin; this.player = player; this.arg = arg; }

    public Player player() { return player; }
    public String arg() { return arg; }

    public String text(String key, Object... kv) {
        Lang lang = VystormCore.langOf(plugin);
        return lang == null ? Lang.fill(key, kv) : lang.plain(player, key, kv);
    }
}
