/* Stand-in for the Vystorm core library: player picker (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.picker;

import org.bukkit.plugin.Plugin;

/** Where the picker goes after a pick (or a cancel): a registered panel of the plug-in, with its argument. */
public final class PickReturn {
    final Plugin plugin;
    final String panel, arg;

    private PickReturn(Plugin plugin, String panel, String arg) { this.plugin = plugin; this.panel = panel; this.arg = arg; }

    public static PickReturn panel(Plugin plugin, String panelName, String arg) { return new PickReturn(plugin, panelName, arg); }
}
