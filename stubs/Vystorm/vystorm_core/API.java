/* Stand-in for the Vystorm core library: API (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.Data;
import Vystorm.vystorm_core._coreMethods.eventRegulator.Priority;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiInteface;
import Vystorm.vystorm_core._uiMethods.dialog.Dialogs;
import Vystorm.vystorm_core._uiMethods.settings.Settings;
import Vystorm.vystorm_core.commands.Commands;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.region.Area;
import Vystorm.vystorm_core.schedule.Tasks;
import org.bukkit.plugin.Plugin;

public interface API {
    CompatInterface compat();
    GuiInteface gui();
    Dialogs dialogs();
    PlaceholderInterface placeholders();
    VaultInterface vault();
    void registerTutorial(Plugin plugin);
    Admin admin();
    LangService lang();
    Data data();
    Priority priority();
    Settings settings();
    Commands command();
    Messages message();
    Tasks tasks();
    Area area();
    Parties parties();
}
