/* Stand-in for the Vystorm core library: player picker (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Screens;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.server.Out;

/**
 * The player picker (gui().pickers()). It prints "[alice picker] Title — subtitle" and one line per online
 * player it offers. Console "pick alice bob" (several names unless single) runs onPick, shows its toast and
 * returns to the panel it came from (or the PickReturn panel); a bare "pick alice" cancels and returns too.
 */
public final class Pickers {
    private record Open(Plugin plugin, Player viewer, PlayerPick pick, Consumer<Player> back) {}

    private static final Map<String, Open> OPEN = new HashMap<>();

    /** From inside a panel action: the panel closes, the picker opens, and the pick returns to that panel. */
    public Result players(PanelAction action, PlayerPick pick) {
        action.closeAndThen(p -> show(action.plugin(), p, pick, x -> action.reopen()));
        return Result.ok();
    }

    public void players(Plugin plugin, Player player, PlayerPick pick, PickReturn back) {
        Screens.close(player);
        show(plugin, player, pick, back == null ? null : p -> Screens.open(p, back.plugin, back.panel, back.arg));
    }

    private static void show(Plugin plugin, Player viewer, PlayerPick pick, Consumer<Player> back) {
        OPEN.put(viewer.getName().toLowerCase(Locale.ROOT), new Open(plugin, viewer, pick, back));
        Out.line("[" + viewer.getName() + " picker] " + Lang.text(viewer, pick.title)
                + (pick.subtitle == null ? "" : " — " + Lang.text(viewer, pick.subtitle)) + (pick.single ? "" : " (one or more)"));
        List<PickedPlayer> offered = offered(viewer, pick);
        if (offered.isEmpty()) Out.line("  (no players to pick)");
        offered.forEach(c -> Out.line("  " + c.name()));
    }

    private static List<PickedPlayer> offered(Player viewer, PlayerPick pick) {
        List<PickedPlayer> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!pick.includeSelf && p.getUniqueId().equals(viewer.getUniqueId())) continue;
            PickedPlayer c = new PickedPlayer(p.getUniqueId(), p.getName());
            try {
                if (pick.filter.test(viewer, c)) out.add(c);
            } catch (RuntimeException failure) {
                // a failing filter leaves the player out
            }
        }
        out.sort(Comparator.comparing(PickedPlayer::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Console "pick NAME [PLAYER...]". */
    public static void pick(String name, List<String> players) {
        String key = name.toLowerCase(Locale.ROOT);
        Open open = OPEN.get(key);
        if (open == null) {
            Out.line("! " + name + " has no open player picker");
            return;
        }
        Player viewer = open.viewer();
        if (!viewer.isOnline()) {
            OPEN.remove(key);
            Out.line("! " + name + " is not online");
            return;
        }
        List<PickedPlayer> offered = offered(viewer, open.pick()), chosen = new ArrayList<>();
        for (String wanted : players) {
            PickedPlayer c = offered.stream().filter(o -> o.name().equalsIgnoreCase(wanted)).findFirst().orElse(null);
            if (c == null) {
                Out.line("! " + wanted + " cannot be picked here");
                return;
            }
            if (!chosen.contains(c)) chosen.add(c);
        }
        if (open.pick().single && chosen.size() > 1) {
            Out.line("! pick one player");
            return;
        }
        OPEN.remove(key);
        if (chosen.isEmpty()) Out.line("[" + viewer.getName() + " picker] closed");
        else {
            Result result;
            try {
                result = open.pick().onPick.apply(viewer, new Picks(List.copyOf(chosen)));
            } catch (RuntimeException failure) {
                open.plugin().getLogger().log(Level.WARNING, "Player pick failed", failure);
                result = Result.error("Something went wrong.");
            }
            Screens.toast(viewer, result);
        }
        if (open.back() != null && viewer.isOnline()) open.back().accept(viewer);
    }
}
