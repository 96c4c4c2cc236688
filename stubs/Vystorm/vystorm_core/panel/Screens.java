/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core._uiMethods.dialog.Dialogs;
import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.server.Out;

/**
 * The core's panel service in text form: registered panels per plug-in, main-menu entries, and the one
 * panel each player has open. A panel prints as "[alice panel] Title — subtitle" and one indented line per
 * node (see Ui). Console: "panel alice" prints it again (re-rendered, access re-checked), "panel alice click ID"
 * presses a button (a confirm(...) button asks first: "[alice dialog] Title: text (yes/no)", answered with
 * "answer alice yes|no"), "panel alice select ID VALUE" picks a list item or select option, "panel alice input
 * ID TEXT" submits a search field. Handler results print as "[alice toast] text" / "[alice toast error] text";
 * after an action the panel prints again if it succeeded or asked for refresh(), unless it was closed
 * ("[alice panel] closed"). Access is checked on open and before each action (denied: the panel closes with an
 * error). The main menu ("menu alice") is such a panel with one button per visible entry.
 */
public final class Screens {
    private Screens() {}

    record Reg(VystormCore core, Plugin plugin, PanelSpec spec) {}

    record MenuEntry(Plugin plugin, String id, String title, Predicate<Player> visible, Consumer<Player> open,
                     String group, String description, boolean panel) {}

    static final class Screen {
        final Player player;
        final Plugin plugin;
        final Logger log;
        final Predicate<Player> access;
        final Function<Screen, Panel> render;
        final Runnable reopen;
        Ui.Printer shown;

        Screen(Player player, Plugin plugin, Logger log, Predicate<Player> access, Function<Screen, Panel> render, Runnable reopen) {
            this.player = player; this.plugin = plugin; this.log = log; this.access = access; this.render = render; this.reopen = reopen;
        }
    }

    private static final Map<String, Map<String, Reg>> PANELS = new HashMap<>();
    private static final Map<String, MenuEntry> MENUS = new LinkedHashMap<>();
    private static final Map<String, Screen> OPEN = new HashMap<>();
    private static final int MENU_PAGE = 18;

    static String key(String playerName) { return playerName.toLowerCase(Locale.ROOT); }

    /** The per-plug-in registry handed out by panels().of(plugin). */
    public static Panels panels(VystormCore core, Plugin plugin) {
        return new Panels() {
            @Override
            public void register(String name, PanelSpec spec) {
                PANELS.computeIfAbsent(plugin.getName(), k -> new LinkedHashMap<>()).put(name, new Reg(core, plugin, spec));
                if (spec.category != null)
                    MENUS.put(plugin.getName() + ":" + name, new MenuEntry(plugin, name, spec.title, spec.access, p -> {
                        if (Screens.open(p, plugin, name, "") == PanelOpenResult.NONE) toast(p, Result.error("That menu is not available."));
                    }, spec.category.group(), spec.description, true));
            }

            @Override
            public void unregister(String name) {
                Map<String, Reg> mine = PANELS.get(plugin.getName());
                if (mine != null) mine.remove(name);
                MenuEntry entry = MENUS.get(plugin.getName() + ":" + name);
                if (entry != null && entry.panel()) MENUS.remove(plugin.getName() + ":" + name);
            }

            @Override public PanelOpenResult open(Player player, String name) { return Screens.open(player, plugin, name, ""); }
            @Override public PanelOpenResult open(Player player, String name, String arg) { return Screens.open(player, plugin, name, arg); }
        };
    }

    /** A legacy main-menu entry (GuiInteface.registerMenu); the same id again replaces it. */
    public static void addMenu(Plugin plugin, String id, String title, Predicate<Player> visible,
                                            Consumer<Player> open, String group, String description) {
        MENUS.put(plugin.getName() + ":" + id, new MenuEntry(plugin, id, title, visible, open, group, description, false));
    }

    public static void removeMenu(Plugin plugin, String id) { MENUS.remove(plugin.getName() + ":" + id); }

    /** Opens a registered panel of the plug-in; NONE when unknown, disabled or refused by its access rule. */
    public static PanelOpenResult open(Player player, Plugin plugin, String name, String arg) {
        Map<String, Reg> mine = PANELS.get(plugin.getName());
        Reg reg = mine == null ? null : mine.get(name);
        if (reg == null || !reg.plugin().isEnabled() || !player.isOnline()) return PanelOpenResult.NONE;
        PanelSpec spec = reg.spec();
        if (!allowed(spec.access, player)) return PanelOpenResult.NONE;
        PanelContext ctx = new PanelContext(reg.plugin(), player, arg);
        // Panels marked dialogFallback are shown as dialogs in game; without dialogs they use their fallback.
        if (spec.dialogFallback && !reg.core().dialogsEnabled() && spec.hasFallback()) return fallback(spec, player, ctx);
        // An action on a panel that was unregistered (or registered anew) since it opened is refused like lost access.
        Predicate<Player> access = p -> PANELS.getOrDefault(plugin.getName(), Map.of()).get(name) == reg && allowed(spec.access, p);
        Screen s = new Screen(player, reg.plugin(), reg.plugin().getLogger(), access, x -> spec.render.apply(ctx),
                () -> open(player, reg.plugin(), name, arg));
        try {
            show(s);
        } catch (RuntimeException failure) {
            reg.plugin().getLogger().log(Level.WARNING, "Panel " + name + " could not be shown", failure);
            return spec.hasFallback() ? fallback(spec, player, ctx) : PanelOpenResult.NONE;
        }
        return PanelOpenResult.OPENED;
    }

    private static PanelOpenResult fallback(PanelSpec spec, Player player, PanelContext ctx) {
        close(player);
        if (spec.contextFallback != null) spec.contextFallback.accept(player, ctx);
        else spec.fallback.accept(player);
        return PanelOpenResult.FALLBACK;
    }

    /** The main menu: visible entries of enabled plug-ins, grouped (character, community, others), 18 a page. */
    public static void openHub(VystormCore core, Player player, String group, int page) {
        Screen s = new Screen(player, null, core.getLogger(), p -> true, x -> hub(core, x.player, group, page),
                () -> openHub(core, player, group, page));
        try {
            show(s);
        } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "Main menu could not be shown", failure);
        }
    }

    private static Panel hub(VystormCore core, Player player, String group, int page) {
        List<MenuEntry> entries = new ArrayList<>();
        for (MenuEntry e : MENUS.values())
            if (e.plugin().isEnabled() && (group == null || group.equals(e.group())) && allowed(e.visible(), player)) entries.add(e);
        entries.sort((a, b) -> Integer.compare(rank(a.group()), rank(b.group())));
        Set<String> taken = new HashSet<>();
        Map<MenuEntry, String> ids = new HashMap<>();
        for (MenuEntry e : entries)
            ids.put(e, taken.add(e.id()) ? e.id() : e.plugin().getName().toLowerCase(Locale.ROOT) + ":" + e.id());
        int pages = Math.max(1, (entries.size() + MENU_PAGE - 1) / MENU_PAGE);
        int at = Math.clamp(page, 0, pages - 1);
        Panel panel = Panel.page(group == null ? "Main menu" : "Main menu: " + groupTitle(group))
                .subtitle(entries.size() + " entries" + (pages > 1 ? ", page " + (at + 1) + "/" + pages : ""));
        if (entries.isEmpty()) panel.child(Ui.text("Nothing to open here yet."));
        Ui.Section section = null;
        String current = null;
        for (MenuEntry e : entries.subList(at * MENU_PAGE, Math.min(entries.size(), (at + 1) * MENU_PAGE))) {
            if (section == null || !String.valueOf(e.group()).equals(current)) {
                current = String.valueOf(e.group());
                section = (Ui.Section) Ui.section(groupTitle(current)).id(current);
                panel.child(section);
            }
            section.child(Ui.button(ids.get(e)).label(Lang.text(player, e.title())).tooltip(Lang.text(player, e.description()))
                    .onClick(a -> { a.closeAndThen(e.open()); return Result.ok(); }));
        }
        if (pages > 1)
            panel.footer(Ui.button("previous").label("Previous page").disabled(at == 0)
                            .onClick(a -> { openHub(core, a.player(), group, at - 1); return Result.ok(); }),
                    Ui.button("next").label("Next page").disabled(at + 1 >= pages)
                            .onClick(a -> { openHub(core, a.player(), group, at + 1); return Result.ok(); }));
        return panel;
    }

    private static int rank(String group) { return "character".equals(group) ? 0 : "community".equals(group) ? 1 : 2; }

    private static String groupTitle(String group) {
        return group == null || group.isEmpty() ? "Other" : Character.toUpperCase(group.charAt(0)) + group.substring(1);
    }

    private static boolean allowed(Predicate<Player> rule, Player player) {
        try {
            return rule == null || rule.test(player);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /** Renders the screen, makes it the player's open panel and prints it; a render failure throws before anything changes. */
    private static void show(Screen s) {
        Panel panel = s.render.apply(s);
        Ui.Printer pr = new Ui.Printer(text -> Lang.text(s.player, text));
        pr.all(panel.children, "  ");
        if (!panel.footer.isEmpty()) {
            pr.lines.add("  --");
            for (Ui.Button b : panel.footer) b.print(pr, "  ");
        }
        s.shown = pr;
        OPEN.put(key(s.player.getName()), s);
        String subtitle = panel.subtitle == null || panel.subtitle.isBlank() ? "" : " — " + pr.t(panel.subtitle);
        Out.line("[" + s.player.getName() + " panel] " + pr.t(panel.title) + subtitle);
        pr.lines.forEach(Out::line);
    }

    /** Closes the player's open panel, if any, printing "[NAME panel] closed". */
    public static void close(Player player) {
        Screen s = OPEN.remove(key(player.getName()));
        if (s != null) Out.line("[" + player.getName() + " panel] closed");
    }

    private static void close(Screen s) {
        if (OPEN.get(key(s.player.getName())) == s) close(s.player);
    }

    public static void toast(Player player, Result result) {
        if (result == null || result.text == null || result.text.isBlank()) return;
        Out.line("[" + player.getName() + (result.success ? " toast] " : " toast error] ") + Lang.text(player, result.text));
    }

    /** Runs a handler on an open panel: access re-check, toast, then close-and-continue or re-render. */
    private static void run(Screen s, Function<PanelAction, Result> handler) {
        Player p = s.player;
        if (OPEN.get(key(p.getName())) != s) {
            Out.line("! " + p.getName() + "'s panel is no longer open");
            return;
        }
        if (!allowed(s.access, p)) {
            close(s);
            toast(p, Result.error("You can no longer use this panel."));
            return;
        }
        PanelAction a = new PanelAction(s);
        Result r;
        try {
            r = handler.apply(a);
        } catch (RuntimeException failure) {
            s.log.log(Level.WARNING, "Panel action failed", failure);
            r = Result.error("Something went wrong.");
        }
        toast(p, r);
        if (a.closed) {
            close(s);
            try {
                if (a.after != null) a.after.accept(p);
            } catch (RuntimeException failure) {
                s.log.log(Level.WARNING, "Panel action failed after closing", failure);
            }
        } else if (OPEN.get(key(p.getName())) == s && (r == null || r.success || a.refreshed)) {
            try {
                show(s);
            } catch (RuntimeException failure) {
                s.log.log(Level.WARNING, "Panel could not be shown again", failure);
                close(s);
            }
        }
    }

    /** Console: the open panel of a player, or null after printing why not. */
    private static Screen screen(String name) {
        Screen s = OPEN.get(key(name));
        if (s == null) Out.line("! " + name + " has no open panel");
        else if (!s.player.isOnline()) {
            OPEN.remove(key(name));
            Out.line("! " + name + " is not online");
            return null;
        }
        return s;
    }

    /** Console "panel NAME": renders the open panel again and prints it. */
    public static void print(String name) {
        Screen s = screen(name);
        if (s == null) return;
        if (!allowed(s.access, s.player)) {
            close(s);
            toast(s.player, Result.error("You can no longer use this panel."));
            return;
        }
        try {
            show(s);
        } catch (RuntimeException failure) {
            s.log.log(Level.WARNING, "Panel could not be shown again", failure);
            close(s);
        }
    }

    /** Console "panel NAME click ID". */
    public static void click(String name, String id) {
        Screen s = screen(name);
        if (s == null) return;
        if (!(s.shown.ids.get(id) instanceof Ui.Button b)) {
            Out.line("! no button " + id + " on " + name + "'s panel");
            return;
        }
        if (b.disabled) {
            Out.line("! button " + id + " is disabled");
            return;
        }
        Function<PanelAction, Result> press = a -> {
            Result r = b.onClick == null ? Result.ok() : b.onClick.apply(a);
            if (b.navigate != null && r != null && r.success && s.plugin != null
                    && open(a.player(), s.plugin, b.navigate, b.navigateArg) == PanelOpenResult.NONE)
                return Result.error("That panel is not available.");
            return r;
        };
        if (b.confirmTitle == null) run(s, press);
        else Dialogs.ask(s.plugin, s.player, b.confirmTitle, b.confirmText, false, "", answer -> run(s, press), () -> { }, null);
    }

    /** Console "panel NAME select ID VALUE": a list item (onSelect) or a select option (onChange). */
    public static void select(String name, String id, String value) {
        Screen s = screen(name);
        if (s == null) return;
        Ui.Node node = s.shown.ids.get(id);
        if (node instanceof Ui.ListView list && list.onSelect != null) {
            if (list.item(value) == null) Out.line("! no item " + value + " in list " + id);
            else run(s, a -> list.onSelect.apply(a, value));
        } else if (node instanceof Ui.Select select && select.onChange != null) {
            String option = select.options.keySet().stream().filter(v -> v.equalsIgnoreCase(value)).findFirst().orElse(null);
            if (option == null) Out.line("! no option " + value + " in " + id + " (" + String.join(", ", select.options.keySet()) + ")");
            else run(s, a -> select.onChange.apply(a, option));
        } else Out.line("! no list or select " + id + " on " + name + "'s panel");
    }

    /** Console "panel NAME input ID TEXT". */
    public static void input(String name, String id, String text) {
        Screen s = screen(name);
        if (s == null) return;
        if (!(s.shown.ids.get(id) instanceof Ui.Input input) || input.onSearch == null)
            Out.line("! no input " + id + " on " + name + "'s panel");
        else if (text.length() > input.maxLength) Out.line("! at most " + input.maxLength + " characters");
        else run(s, a -> input.onSearch.apply(a, text));
    }
}
