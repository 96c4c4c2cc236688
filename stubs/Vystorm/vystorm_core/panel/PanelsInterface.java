/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import org.bukkit.plugin.Plugin;

public interface PanelsInterface {
    Panels of(Plugin plugin);
}
