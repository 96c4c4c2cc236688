/* Stand-in console lines for the Vystorm core replacement's UI: answer, panel, pick, menu. */
package standin.console;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.dialog.Dialogs;
import Vystorm.vystorm_core.panel.Screens;
import Vystorm.vystorm_core.picker.Pickers;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import standin.server.Out;

/**
 * answer NAME [TEXT]                      answers the open dialog: yes / no, a prompt's text; no text cancels
 * panel NAME                              prints the open panel again
 * panel NAME click ID                     presses a button (confirm buttons ask first: answer NAME yes|no)
 * panel NAME select ID VALUE              picks a list item or a select option
 * panel NAME input ID [TEXT]              submits a search/input field
 * pick NAME [PLAYER...]                   picks in the open player picker; no player cancels
 * menu NAME [GROUP]                       opens the core's main menu (GROUP: character, community)
 */
public final class UiLines {
    private UiLines() {}

    public static boolean handle(String verb, String rest) {
        if (!List.of("answer", "panel", "pick", "menu").contains(verb)) return false;
        String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (w.length == 0) {
            Out.line("! missing player name");
            return true;
        }
        String name = w[0], after = rest.substring(name.length()).strip();
        switch (verb) {
            case "answer" -> Dialogs.answer(name, after);
            case "pick" -> Pickers.pick(name, after.isEmpty() ? List.of() : List.of(after.split("\\s+")));
            case "menu" -> menu(name, after);
            default -> panel(name, rest.split("\\s+", 4));
        }
        return true;
    }

    private static void menu(String name, String group) {
        API api = CoreApi.api().orElse(null);
        Player player = Bukkit.getPlayerExact(name);
        if (api == null) Out.line("! the core is not enabled");
        else if (player == null) Out.line("! " + name + " is not online");
        else api.gui().hub().open(player, group.isEmpty() ? null : group.toLowerCase(java.util.Locale.ROOT));
    }

    private static void panel(String name, String[] w) {
        String action = w.length > 1 ? w[1].toLowerCase(java.util.Locale.ROOT) : "";
        if (w.length == 1) Screens.print(name);
        else if (action.equals("click") && w.length == 3) Screens.click(name, w[2]);
        else if (action.equals("select") && w.length == 4 && !w[3].contains(" ")) Screens.select(name, w[2], w[3]);
        else if (action.equals("input") && w.length >= 3) Screens.input(name, w[2], w.length == 4 ? w[3] : "");
        else Out.line("! panel NAME [click ID | select ID VALUE | input ID TEXT]");
    }
}
