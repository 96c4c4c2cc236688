/* Stand-in for the Vystorm core library: GUI service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._uiMethods.autoGui;

import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.picker.Pickers;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface GuiInteface {
    void registerMenu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                      Consumer<Player> open, String group, String descRef);
    void unregisterMenu(Plugin plugin, String id);
    PanelsInterface panels();
    Pickers pickers();
    Hub hub();
    void openDirectory(Player player, int page);

    /** The main menu; group limits it to one MenuCategory group (null: all). */
    interface Hub {
        void open(Player player, String group);
    }
}
