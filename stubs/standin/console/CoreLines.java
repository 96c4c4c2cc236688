/* Stand-in console lines for the Vystorm core replacement: money, balance, flag, placeholder, ranking, settings. */
package standin.console;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import Vystorm.vystorm_core._integrations.vault.StandInEconomy;
import Vystorm.vystorm_core._uiMethods.settings.Settings;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.nio.charset.StandardCharsets;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.server.Out;

public final class CoreLines {
    private CoreLines() {}

    public static boolean handle(String verb, String rest) {
        if (!List.of("money", "balance", "flag", "placeholder", "ranking", "settings").contains(verb)) return false;
        VystormCore core = (VystormCore) CoreApi.api().orElse(null);
        if (core == null) {
            Out.line("! the core is not enabled");
            return true;
        }
        String[] w = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
        try {
            switch (verb) {
                case "money", "balance" -> money(core, verb, w);
                case "flag" -> flag(core, w);
                case "placeholder" -> placeholder(core, rest.trim());
                case "ranking" -> ranking(core, w);
                default -> settings(core, w);
            }
        } catch (NumberFormatException e) {
            Out.line("! bad number: " + e.getMessage());
        } catch (java.io.IOException | RuntimeException e) {
            Out.line("! " + e);
        }
        return true;
    }

    private static void money(VystormCore core, String verb, String[] w) {
        StandInEconomy economy = core.vault();
        if (economy == null) { Out.line("! no economy"); return; }
        if (w.length != ("money".equals(verb) ? 2 : 1)) { Out.line("! usage: money NAME AMOUNT | balance NAME"); return; }
        // A name never seen gets the offline-mode UUID, as a server in offline mode would give it.
        OfflinePlayer known = Bukkit.getOfflinePlayerIfCached(w[0]);
        UUID id = known != null ? known.getUniqueId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[0]).getBytes(StandardCharsets.UTF_8));
        if ("money".equals(verb)) {
            double amount = Double.parseDouble(w[1]);
            if (!Double.isFinite(amount)) { Out.line("! bad number: " + w[1]); return; }
            if (!economy.set(id, amount).successful()) { Out.line("! balance not saved"); return; }
        }
        Out.line("[balance] " + w[0] + ": " + economy.format(economy.balance(id)));
    }

    private static void flag(VystormCore core, String[] w) throws java.io.IOException {
        if (w.length != 3 || !w[2].matches("allow|deny")) { Out.line("! usage: flag WORLD ID allow|deny"); return; }
        if (Bukkit.getWorld(w[0]) == null) { Out.line("! unknown world " + w[0]); return; }
        AreaFlag flag = core.area().flags().flag(w[1]);
        if (flag == null) { Out.line("! unknown flag " + w[1]); return; }
        core.area().flags().set(w[0], w[1], "allow".equals(w[2]));
        Out.line("[flag] " + w[0] + " " + w[1] + " (" + Lang.text(null, flag.label()) + "): " + w[2]);
    }

    private static void placeholder(VystormCore core, String rest) {
        int space = rest.indexOf(' ');
        if (space < 0) { Out.line("! usage: placeholder NAME TEXT"); return; }
        Player player = Bukkit.getPlayerExact(rest.substring(0, space));
        if (player == null) { Out.line("! " + rest.substring(0, space) + " is not online"); return; }
        Out.line(core.placeholders().resolve(player, rest.substring(space + 1).trim()));
    }

    private static void ranking(VystormCore core, String[] w) {
        if (w.length != 2) { Out.line("! usage: ranking ID N"); return; }
        int n = Integer.parseInt(w[1]);
        PlaceholderNamespace.Ranking ranking = core.placeholders().ranking(w[0]);
        if (ranking == null) { Out.line("! unknown ranking " + w[0]); return; }
        if (n < 0) { Out.line("! bad number: " + w[1]); return; }
        Out.line("[ranking] " + Lang.text(null, ranking.info().labelRef()));
        List<RankingSource.Row> rows = ranking.source().top(n);
        for (int i = 0; i < rows.size() && i < n; i++) {
            double v = rows.get(i).value();
            Out.line((i + 1) + ". " + rows.get(i).name() + " "
                    + (v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.2f", v)));
        }
    }

    private static void settings(VystormCore core, String[] w) throws java.io.IOException {
        Settings settings = core.settings();
        if (w.length == 0 || w.length == 2 || w.length > 3) { Out.line("! usage: settings PLUGIN [PATH VALUE]"); return; }
        if (settings.plugin(w[0]) == null) { Out.line("! no settings for " + w[0]); return; }
        if (w.length == 1) {
            for (Settings.Entry e : settings.entries(w[0])) {
                Object value = settings.value(w[0], e.path());
                Object fallback = value == null ? settings.plugin(w[0]).getConfig().get(e.path()) : null;
                String shown = value != null ? shown(value) : fallback != null ? shown(fallback) + " (default)" : "(not set)";
                Out.line("[settings] " + e.path() + " (" + Lang.text(null, e.labelRef()) + "): " + shown);
            }
            return;
        }
        Settings.Entry entry = settings.entries(w[0]).stream().filter(e -> e.path().equals(w[1])).findFirst().orElse(null);
        if (entry == null) { Out.line("! unknown setting " + w[1]); return; }
        Object value;
        if (entry.type() == Settings.Type.SWITCH) {
            if (!w[2].matches("true|false")) { Out.line("! " + w[1] + " takes true or false"); return; }
            value = Boolean.parseBoolean(w[2]);
        } else {
            List<String> worlds = new ArrayList<>();
            if (!w[2].equals("-")) for (String s : w[2].split(",")) if (!s.isBlank()) worlds.add(s.trim());
            value = worlds;
        }
        settings.edit(w[0], w[1], value);
        Out.line("[settings] " + w[1] + " = " + shown(value));
    }

    private static String shown(Object value) {
        return value instanceof List<?> l ? String.join(",", l.stream().map(String::valueOf).toList()) : String.valueOf(value);
    }
}
