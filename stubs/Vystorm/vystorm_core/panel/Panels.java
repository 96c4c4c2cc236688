/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface Panels {
    void register(String name, PanelSpec spec);
    void unregister(String name);
    PanelOpenResult open(Player player, String name);
    PanelOpenResult open(Player player, String name, String arg);
}
