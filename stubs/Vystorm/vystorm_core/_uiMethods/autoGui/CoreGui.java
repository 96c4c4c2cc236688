/* Stand-in for the Vystorm core library: GUI service (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._uiMethods.autoGui;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Screens;
import Vystorm.vystorm_core.picker.Pickers;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Main menu entries, the panel service and the player picker; panels and pickers need a core built with panels. */
public final class CoreGui implements GuiInteface {
    private final VystormCore core;
    private final Pickers pickers = new Pickers();

    public CoreGui(VystormCore core) { this.core = core; }

    /** The icon dresses the in-game menu slot; the text menu lists titles only. */
    @Override
    public void registerMenu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descRef) {
        Screens.addMenu(plugin, id, titleRef, visible, open, group, descRef);
    }

    @Override public void unregisterMenu(Plugin plugin, String id) { Screens.removeMenu(plugin, id); }

    @Override
    public PanelsInterface panels() {
        needPanels();
        return plugin -> Screens.panels(core, plugin);
    }

    @Override
    public Pickers pickers() {
        needPanels();
        return pickers;
    }

    @Override public Hub hub() { return (player, group) -> Screens.openHub(core, player, group, 0); }

    @Override public void openDirectory(Player player, int page) { Screens.openHub(core, player, null, page); }

    private void needPanels() {
        if (!core.panelsEnabled()) throw new UnsupportedOperationException("Panels are not available in this core");
    }
}
