/*
 * Registers the stable, herd and races views, plus a riders panel, with the panel service, and
 * supplies their data and button actions. The constructor registers each view with an access check
 * (allowed), a render callback and a fallback that opens the matching chest menu. If any
 * registration throws, everything is unregistered and the failure is rethrown. On each render,
 * data reads the stable, herd book or race tracker for the player and pages the result. Clicks
 * come back through act and navigate, which recheck allowed before doing anything, so a player who
 * lost access since the render is refused.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Stable, herd and race panels registered with the panel service. */
final class PaddockPanels implements PaddockPanel.Actions
{
    /**
     * Day, month and time in the server's default zone; used for stored and last-seen timestamps.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM. HH:mm")
        .withZone(ZoneId.systemDefault());

    private final PaddockPlugin plugin;
    private final Stable stable;
    private final HerdBook herd;
    private final RaceTracker races;
    private final Panels panels;
    /**
     * Views by name in registration order; this is also the list close() unregisters.
     */
    private final Map<String, PaddockPanel> views = new LinkedHashMap<>();
    /**
     * True once the riders panel is registered; it gates openRiders, the herd's riders button and
     * riders unregistration.
     */
    private boolean riders;

    PaddockPanels(PaddockPlugin plugin, PanelsInterface panelsPart, Stable stable, HerdBook herd, RaceTracker races)
    {
        this.plugin = plugin;
        this.stable = stable;
        this.herd = herd;
        this.races = races;
        this.panels = panelsPart.of(plugin.host);
        try
        {
            // Each view's Source closes over its name, so one data method serves all three views.
            for (String name : List.of("stable", "herd", "races"))
            {
                // Stable players start with their preferred sort from StablePage; the other views
                // start at State.DEFAULT.
                PaddockPanel view = new PaddockPanel((player, state) -> data(player, name, state), this,
                    player -> name.equals("stable")
                        ? new PaddockPanel.State("", 0, StablePage.preferred(player)) : PaddockPanel.State.DEFAULT);
                this.views.put(name, view);
                PanelSpec.Builder spec = PanelSpec.builder(plugin.lang().ref(PaddockPanel.titleKey(name)))
                    .dialogFallback(true)
                    .access(player -> this.allowed(player, name))
                    .render(view::render)
                    .fallback(player -> this.fallback(player, name));
                // Races is listed under the community menu category, stable and herd under
                // character.
                spec.menu(name.equals("races") ? MenuCategory.COMMUNITY : MenuCategory.CHARACTER,
                    PaddockPanel.icon(name), plugin.lang().ref("vmenu-" + name + "-desc"));
                this.panels.register(name, spec.build());
            }
            // riders is set only after every registration has succeeded, so the catch path's
            // close() does not unregister riders.
            this.panels.register("riders", new RidersMenu(plugin).spec());
            this.riders = true;
        }
        catch (RuntimeException | LinkageError failure)
        {
            // Unregisters whatever was registered before rethrowing, so a failed construction
            // leaves no panels behind.
            this.close();
            throw failure;
        }
    }

    /**
     * Access rule shared by registration, navigation links, act and navigate. It requires the
     * plugin enabled, the player online and the claims feature on. The stable also needs both
     * stable features. Races needs vystormpaddock.race and the others vystormpaddock.use, and herd
     * and races also need their tracker enabled.
     */
    boolean allowed(Player player, String name)
    {
        return plugin.isEnabled() && player.isOnline()
            && PaddockPlugin.enabled(plugin, Feature.CLAIMS)
            && (!name.equals("stable") || PaddockPlugin.enabled(plugin, Feature.STABLE) && PaddockPlugin.enabled(plugin, Feature.STABLE_MENU))
            && player.hasPermission(name.equals("races") ? "vystormpaddock.race" : "vystormpaddock.use")
            && (!name.equals("herd") || herd.enabled()) && (!name.equals("races") || races.enabled());
    }

    /**
     * True when the service opened something; a runtime failure is logged at fine level and
     * reported as false.
     */
    boolean open(Player player, String name)
    {
        try
        { return panels.open(player, name) != PanelOpenResult.NONE; }
        catch (RuntimeException failure)
        {
            plugin.getLogger().fine("Could not open " + name + " panel: " + failure);
            return false;
        }
    }

    boolean openStable(Player player, String search, int page, StablePage.Sort sort)
    {
        // Stores the requested state before opening, so the render that follows shows this search,
        // page and sort; a null search becomes empty.
        this.views.get("stable").state(player, new PaddockPanel.State(search == null ? "" : search, page, sort));
        return this.open(player, "stable");
    }

    /**
     * Called by the panel service in place of the native panel; the stable chest reopens at the
     * player's current panel state.
     */
    private void fallback(Player player, String name)
    {
        if (name.equals("stable"))
        {
            PaddockPanel.State state = this.views.get(name).state(player);
            plugin.openStableChest(player, state.search(), state.page(), state.sort());
        }
        else if (name.equals("herd"))
            herd.openChest(player);
        else
            races.openChest(player);
    }
    /**
     * Drops the player's selection and state in every view.
     */
    void forget(UUID player) { this.views.values().forEach(view -> view.forget(player)); }

    boolean openRiders(Player player, String horseId)
    {
        // Returns false without trying when the riders panel was never registered or has already
        // been closed.
        if (!this.riders) return false;
        try
        {
            return panels.open(player, "riders", horseId) != PanelOpenResult.NONE;
        }
        catch (RuntimeException failure)
        {
            plugin.getLogger().fine("Could not open riders panel: " + failure);
            return false;
        }
    }

    /**
     * Unregisters every view and riders, logging each failure without stopping, so one bad
     * unregister does not leave the rest registered; afterwards openRiders returns false.
     */
    void close()
    {
        List<String> names = new ArrayList<>(this.views.keySet());
        if (this.riders) names.add("riders");
        for (String name : names)
        {
            try
            { this.panels.unregister(name); }
            catch (RuntimeException failure)
            { plugin.getLogger().fine("Could not unregister panel: " + failure); }
        }
        this.views.clear();
        this.riders = false;
    }

    private String text(Player player, String key, Object... args)
    { return plugin.lang().plain(player, key, args); }

    /**
     * Prefixes panel. so detail labels resolve as panel.<key> when PaddockPanel passes them
     * through ctx.text.
     */
    private static PaddockPanel.Field field(String key, String value)
    { return new PaddockPanel.Field("panel." + key, value); }

    /**
     * Builds the Data for one view. Stable paging is done by StablePage with search, sort and page
     * size, while herd and races list everything and are sliced here. An IOException is logged and
     * leaves an empty list with the failed text, but the panel still renders with its navigation.
     */
    private PaddockPanel.Data data(Player player, String view, PaddockPanel.State state)
    {
        List<PaddockPanel.Row> rows = new ArrayList<>();
        int total = 0;
        int slots = 0;
        int page = 0;
        int pages = 1;
        // Empty message chosen per view; it is replaced by the failed text when a read throws
        // IOException.
        String empty = text(player, view.equals("stable") ? "menu-no-matches"
            : view.equals("herd") ? "herd-empty" : "race-none");
        try
        {
            if (view.equals("stable"))
            {
                List<Stable.Stored> animals = stable.list(player.getUniqueId());
                StablePage found = StablePage.of(animals, state.search(), state.page(), state.sort(),
                    PaddockPanel.PAGE_SIZE, type -> type(player, type));
                // total counts every stored animal, not just this page's matches; slots is the
                // player's capacity shown in the progress bar.
                total = animals.size();
                slots = plugin.slots(player);
                page = found.number();
                pages = found.pages();
                for (Stable.Stored animal : found.animals())
                    rows.add(new PaddockPanel.Row(animal.id(), StableMenu.name(plugin.lang(), player, animal),
                        StableMenu.icon(animal.type()), type(player, animal.type()),
                        List.of(field("type", type(player, animal.type())),
                            field("stored", DATE.format(Instant.ofEpochMilli(animal.storedAt())))), List.of()));
            }
            else if (view.equals("herd"))
            {
                Location here = player.getLocation();
                for (Herd.Entry animal : herd.entries(player))
                {
                    Entity live = Bukkit.getEntity(animal.id());
                    // In the same world the distance is horizontal only; for example, dx 3 and dz
                    // 4 give 5, which is passed to Herd.distance. Other worlds get the elsewhere
                    // text.
                    String where = here.getWorld().getName().equals(animal.world())
                        ? text(player, "herd-away", "distance",
                        Herd.distance(Math.hypot(animal.x() - here.getX(), animal.z() - here.getZ())))
                        : text(player, "herd-elsewhere");
                    rows.add(new PaddockPanel.Row(animal.id().toString(), herd.name(player, animal),
                        StableMenu.icon(animal.type()), where,
                        List.of(field("type", type(player, animal.type())),
                            field("world", animal.world()),
                            field("place", Math.round(animal.x()) + " " + Math.round(animal.y()) + " " + Math.round(animal.z())),
                            field("seen", DATE.format(Instant.ofEpochMilli(animal.seen()))),
                            field("status", text(player, live != null && live.isValid()
                                ? "herd-loaded" : "herd-unloaded"))), List.of()));
                }
            }
            else
            {
                for (Races.Course course : races.readyCourses())
                {
                    // The top ten times feed both the record line and the records tab.
                    List<Races.Time> top = Races.top(course, 10);
                    Races.Time mine = course.times().get(player.getUniqueId());
                    String none = text(player, "panel.none");
                    // record is the fastest time and its holder, and best is the player's own time
                    // and rank; either falls back to panel.none.
                    String record = top.isEmpty() ? none
                        : Races.time(top.getFirst().millis()) + " (" + top.getFirst().name() + ")";
                    String best = mine == null ? none
                        : Races.time(mine.millis()) + " (#" + Races.rank(course, player.getUniqueId()) + ")";
                    List<String> records = new ArrayList<>();
                    for (int i = 0; i < top.size(); i++)
                        records.add(text(player, "race-top-entry", "rank", (i + 1), "player", top.get(i).name(),
                            "time", Races.time(top.get(i).millis())));
                    // The first course point is shown as the start place, and checkpoints is the
                    // point count minus two; for example, five points give 3.
                    double[] start = course.points().getFirst();
                    rows.add(new PaddockPanel.Row(course.name(), course.display(), PaddockPanel.icon(view), course.world(),
                        List.of(field("world", course.world()),
                            field("place", Math.round(start[0]) + " " + Math.round(start[1]) + " " + Math.round(start[2])),
                            field("checkpoints", Integer.toString(course.points().size() - 2)),
                            field("record", record), field("best", best)), records));
                }
            }

            if (!view.equals("stable"))
            {
                total = rows.size();
                // pages is the ceiling of total / 8, but at least 1, and the requested page is
                // clamped. For example, 17 rows give 3 pages, and a request for page 5 shows page
                // 2 with only row index 16. The sublist is copied into a new list.
                pages = Math.max(1, (total + PaddockPanel.PAGE_SIZE - 1) / PaddockPanel.PAGE_SIZE);
                page = Math.clamp(state.page(), 0, pages - 1);
                rows = new ArrayList<>(rows.subList(page * PaddockPanel.PAGE_SIZE,
                    Math.min(total, (page + 1) * PaddockPanel.PAGE_SIZE)));
            }
        }
        catch (IOException failure)
        {
            plugin.getLogger().log(Level.WARNING, "Could not read " + view + " panel", failure);
            rows.clear();
            empty = text(player, "failed");
        }

        // Links to the other two views appear only if allowed passes, so the footer offers no view
        // the access check would refuse.
        List<String> navigation = new ArrayList<>(List.of("stable", "herd", "races").stream()
            .filter(name -> !name.equals(view) && allowed(player, name)).toList());
        if (view.equals("stable"))
        {
            navigation.add("hub");
            if (plugin.canTrain(player)) navigation.add("training");
        }
        if (view.equals("races") && plugin.canBet(player))
            navigation.add("bets");

        // Only the stable reads the player's target, for its store button.
        AbstractHorse target = view.equals("stable") ? plugin.target(player) : null;
        // The riders flag needs the riders panel registered, the herd view and the plugin's
        // ridersAllowed check.
        return new PaddockPanel.Data(view, text(player, PaddockPanel.titleKey(view)),
            text(player, "panel.entries", "count", total), PaddockPanel.icon(view), List.copyOf(rows), page,
            pages, total, slots, navigation, empty,
            this.riders && view.equals("herd") && plugin.ridersAllowed(player),
            target == null ? null : new PaddockPanel.Target(target.getUniqueId(), PaddockPlugin.name(target)));
    }

    private String type(Player player, String type)
    {
        // The type's own key is used only when the English lookup returns something other than the
        // key itself; otherwise panel.types.other is used. The chosen key is then resolved in the
        // player's language.
        String key = "panel.types." + type.toLowerCase(Locale.ROOT);
        return text(player, plugin.lang().plain("en", key).equals(key) ? "panel.types.other" : key);
    }

    @Override
    public Result act(Player player, String name, String id)
    {
        // Maps each action to the view whose access it needs: summon and store to stable,
        // race-info to races and everything else to herd. Access is rechecked because the click
        // can arrive after it has changed.
        String required = name.equals("summon") || name.equals("store") ? "stable"
            : name.equals("race-info") ? "races" : "herd";
        if (!this.allowed(player, required))
        {
            plugin.lang().send(player, "denied");
            return Result.error(text(player, "denied"));
        }

        if (name.equals("summon"))
            plugin.summonId(player, id);
        else if (name.equals("store"))
        {
            // The id comes from Target, which is built from an entity UUID; a failed store returns
            // an error without a chat message.
            if (!plugin.store(player, UUID.fromString(id)))
                return Result.error(text(player, "failed"));
        }
        else if (name.equals("race-info"))
            races.showCourse(player, id);
        else
        {
            // herd.act returns null on success or an error key, which is both sent to the player
            // and returned as the result text.
            String error = herd.act(player, id, name);
            if (error != null)
            {
                plugin.lang().send(player, error);
                return Result.error(text(player, error));
            }
        }
        return Result.ok();
    }

    @Override
    public void navigate(Player player, String name)
    {
        // hub and training depend on stable access, bets on races access, and the rest on their
        // own view's access; a refusal sends the denied message and opens nothing.
        boolean allowed = switch (name)
        {
            case "hub" -> allowed(player, "stable");
            case "training" -> allowed(player, "stable") && plugin.canTrain(player);
            case "bets" -> allowed(player, "races") && plugin.canBet(player);
            default -> allowed(player, name);
        };
        if (!allowed)
        {
            plugin.lang().send(player, "denied");
            return;
        }
        switch (name)
        {
            case "hub" -> plugin.openHub(player);
            case "training" -> plugin.training().open(player);
            case "bets" -> plugin.openBets(player);
            case "stable" -> plugin.openStable(player);
            case "herd" -> herd.open(player);
            case "races" -> races.open(player);
            // Names without a case open nothing, even when the access check passed.
            default -> { }
        }
    }
}
