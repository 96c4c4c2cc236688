/*
 * Builds a two-column list-and-detail page for the stable, herd or races view, and keeps the
 * selected row and the active search, page and sort for each player UUID. render looks up the
 * player's State, creating it from the initial-state function on first use. It asks the Source for
 * a Data snapshot and hands both, with the stored selection, to the static panel method. Click
 * handlers write back through Changes into the same two maps and then call refresh, so the next
 * render reads the updated state; other buttons delegate to Actions. Storing a new State always
 * clears the selection.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Per-player selection and paging state for the native panels, plus their layout. */
final class PaddockPanel
{
    /**
     * Rows shown per page; the data side slices its rows by this count, and the footer buttons
     * move one page at a time.
     */
    static final int PAGE_SIZE = 8;

    /**
     * One line of the detail key-value table; the key is passed through ctx.text before display,
     * while the value is shown as given.
     */
    record Field(String key, String value) {}
    /**
     * One list entry: id is the selection and action key, fields fill the detail table, and
     * records holds preformatted lines shown only in the races view's records tab.
     */
    record Row(String id, String name, Material icon, String subtitle, List<Field> fields, List<String> records) {}
    /**
     * Entity the stable's store button acts on; a null Target disables that button.
     */
    record Target(UUID id, String name) {}
    /**
     * Snapshot for one render: name picks the layout and buttons, page is zero-based and pages is
     * the total, count and capacity feed the stable's progress bar, navigation lists footer links,
     * and empty is shown when no row is chosen.
     */
    record Data(String name, String title, String subtitle, Material icon, List<Row> rows, int page, int pages, int count, int capacity, List<String> navigation, String empty, boolean riders, Target target)
    {
        /**
         * Builds Data with no store target.
         */
        Data(String name, String title, String subtitle, Material icon, List<Row> rows, int page, int pages, int count, int capacity, List<String> navigation, String empty, boolean riders)
        { this(name, title, subtitle, icon, rows, page, pages, count, capacity, navigation, empty, riders, null); }
        /**
         * Builds Data with riders off and no store target.
         */
        Data(String name, String title, String subtitle, Material icon, List<Row> rows, int page, int pages, int count, int capacity, List<String> navigation, String empty)
        { this(name, title, subtitle, icon, rows, page, pages, count, capacity, navigation, empty, false); }
    }

    /**
     * Produces the Data for a player from that player's current State; called on every render.
     */
    interface Source { Data read(Player player, State state); }

    /**
     * Operations behind buttons: act runs a named action on a row id, and navigate opens another
     * named screen.
     */
    interface Actions
    {
        Result act(Player player, String name, String id);

        void navigate(Player player, String name);
    }

    /**
     * Write-back hooks the click handlers use to update the owning panel's per-player maps.
     */
    interface Changes
    {
        void select(Player player, String id);
        void state(Player player, State state);
    }

    /**
     * Search text, zero-based page and sort order for one player; handlers replace the whole
     * record rather than changing parts of it.
     */
    record State(String search, int page, StablePage.Sort sort)
    {
        /**
         * Empty search, first page, oldest first; used when no per-player initial state is
         * supplied.
         */
        static final State DEFAULT = new State("", 0, StablePage.Sort.OLDEST);
    }

    private final Source source;
    private final Actions actions;
    private final Function<Player, State> initialState;
    /**
     * Selected row id per player UUID; when it is absent or stale, the first row of the page is
     * shown in detail.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Current State per player UUID, filled lazily by state(Player).
     */
    private final Map<UUID, State> states = new HashMap<>();
    /**
     * Routes handler write-backs into this instance's maps, so the static panel method needs no
     * reference to the instance.
     */
    private final Changes changes = new Changes()
    {
        @Override
        public void select(Player player, String id) { PaddockPanel.this.selected.put(player.getUniqueId(), id); }

        @Override
        public void state(Player player, State state)
        {
            // A new state drops the selection, because the chosen id may not be on the new page or
            // match the new search.
            PaddockPanel.this.states.put(player.getUniqueId(), state);
            PaddockPanel.this.selected.remove(player.getUniqueId());
        }
    };

    /**
     * Starts every player at State.DEFAULT.
     */
    PaddockPanel(Source source, Actions actions)
    { this(source, actions, player -> State.DEFAULT); }

    PaddockPanel(Source source, Actions actions, Function<Player, State> initialState)
    {
        this.source = source;
        this.actions = actions;
        this.initialState = initialState;
    }

    /**
     * Returns the stored state or, on the first call for this player, stores and returns the
     * initial-state function's result.
     */
    State state(Player player)
    { return this.states.computeIfAbsent(player.getUniqueId(), id -> this.initialState.apply(player)); }

    /**
     * Sets the state from outside the panel and clears the selection, just as a handler change
     * does.
     */
    void state(Player player, State state)
    { this.changes.state(player, state); }

    /** Drops the stored selection and state of a player. */
    void forget(UUID player)
    {
        this.selected.remove(player);
        this.states.remove(player);
    }

    Panel render(PanelContext ctx)
    {
        // The state is resolved once, so the Source and the layout see the same State.
        State state = this.state(ctx.player());
        return panel(ctx, this.source.read(ctx.player(), state), state, this.selected.get(ctx.player().getUniqueId()),
            this.actions, this.changes);
    }

    /**
     * The detail column shows the row whose id matches selected, or else the first row, or else
     * the empty text. For example, with a stale selected id and rows a and b, row a is shown. The
     * buttons depend on data.name(). When a row is chosen and the name is not stable, herd or
     * races, an IllegalArgumentException is thrown.
     */
    static Panel panel(PanelContext ctx, Data data, State state, String selected, Actions actions, Changes changes)
    {
        Row chosen = data.rows().stream().filter(row -> row.id().equals(selected)).findFirst()
            .orElse(data.rows().isEmpty() ? null : data.rows().getFirst());
        Ui.ListView list = (Ui.ListView) Ui.list("entries").empty(data.empty()).items(data.rows(),
            row -> Ui.listItem(row.id(), row.name()).icon(Ui.item(row.icon())).subtitle(row.subtitle()))
            .selected(chosen == null ? null : chosen.id()).onSelect((action, value) ->
            {
                String id = (String) value;
                // Rejects ids that are not among this snapshot's rows, so a stored selection can
                // only name a row that was rendered.
                if (data.rows().stream().noneMatch(row -> row.id().equals(id)))
                    return Result.error(ctx.text("failed"));
                changes.select(action.player(), id);
                action.refresh();
                return Result.ok();
            }).grow(2);

        // Detail column, weighted 3 against the list's 2 in the shared row.
        Ui.Box detail = (Ui.Box) Ui.col().gap(6).grow(3);
        if (chosen == null)
            detail.child(Ui.text(data.empty()).id("empty"));
        else
        {
            detail.child(Ui.heading(chosen.name()).level(2));
            Ui.Kv fields = (Ui.Kv) Ui.kv().id("details");
            chosen.fields().forEach(field -> fields.row(ctx.text(field.key()), field.value()));

            // Only the races view gets tabs: the details table, and the leaderboard lines from
            // Row.records, with a placeholder line when there are none.
            if (data.name().equals("races"))
            {
                Ui.Box records = (Ui.Box) Ui.col().id("records");
                if (chosen.records().isEmpty())
                    records.child(Ui.text(ctx.text("race-top-empty")));
                else
                    chosen.records().forEach(line -> records.child(Ui.text(line)));
                detail.child(Ui.tabs("course-tabs").tab("details", ctx.text("panel.details"), fields)
                    .tab("records", ctx.text("panel.records"), records));
            }
            else
                detail.child(fields);

            // Each view gets its own action buttons, all acting on the chosen row's id through
            // Actions.act.
            switch (data.name())
            {
            case "stable" -> detail.child(action(ctx, actions, "summon", chosen).primary());
            case "herd" ->
            {
                detail.children(
                    action(ctx, actions, "track", chosen).primary(),
                    action(ctx, actions, "call", chosen),
                    action(ctx, actions, "remove", chosen).danger().confirm(ctx.text("panel.remove"),
                        ctx.text("panel.remove-confirm", "name", chosen.name()))
                );
                // The riders button navigates to the riders panel with the row id as argument, and
                // appears only when the Data enables riders.
                if (data.riders())
                    detail.child(Ui.button("riders").label(ctx.text("riders-button"))
                        .icon(Ui.item(Material.SADDLE))
                        .tooltip(ctx.text("riders-button-hint"))
                        .navigate("riders", chosen.id()));
            }
            case "races" -> detail.child(action(ctx, actions, "race-info", chosen).primary());
            default -> throw new IllegalArgumentException(data.name());
            }
        }

        Panel panel = Panel.page(data.title()).subtitle(data.subtitle()).icon(Ui.item(data.icon()))
            .size(Panel.Size.LARGE);

        // Stable-only controls. The store button captures data.target() at render time, so a click
        // acts on that entity; a successful store refreshes the panel to show the new row.
        if (data.name().equals("stable"))
        {
            Target target = data.target();
            detail.child(Ui.button("store")
                .label(target == null ? ctx.text("store-target") : ctx.text("store-animal", "name", target.name()))
                .disabled(target == null).onClick(action ->
                {
                    if (target == null)
                        return Result.error(ctx.text("no-target"));
                    Result result = actions.act(action.player(), "store", target.id().toString());
                    if (result.success())
                        action.refresh();
                    return result;
                }));

            panel.child(Ui.input("search", ctx.text("panel.search")).value(state.search())
                .maxLength(100).search((action, value) ->
                {
                    // A new search resets to page 0 and keeps the current sort.
                    changes.state(action.player(), new State((String) value, 0, state.sort()));
                    action.refresh();
                    return Result.ok();
                }));

            Ui.Select sort = Ui.select("sort", ctx.text("panel.sort")).value(state.sort().name());
            // One option for each Sort constant, labelled with panel.sort- plus its lower-case
            // name.
            for (StablePage.Sort value : StablePage.Sort.values())
                sort.option(value.name(), ctx.text("panel.sort-" + value.name().toLowerCase(Locale.ROOT)));
            panel.child(sort.onChange((action, value) ->
            {
                try
                {
                    // valueOf throws IllegalArgumentException for an unknown name, which becomes
                    // an error result without any state change.
                    StablePage.Sort next = StablePage.Sort.valueOf((String) value);
                    // The sort is also handed to StablePage.remember as well as stored in the
                    // panel State; changing it resets to page 0.
                    StablePage.remember(action.player(), next);
                    changes.state(action.player(), new State(state.search(), 0, next));
                }
                catch (IllegalArgumentException invalid)
                { return Result.error(ctx.text("failed")); }
                action.refresh();
                return Result.ok();
            }));

            // The bar's value is count capped at capacity, and capacity is raised to at least 1,
            // while the label shows the raw numbers. For example, count 12 with capacity 0 draws 1
            // of 1, and count 3 of 10 draws 3 of 10.
            panel.child(Ui.progress(Math.min(data.count(), Math.max(1, data.capacity())), Math.max(1, data.capacity())).id("capacity")
                .label(ctx.text("menu-title", "count", data.count(), "max", data.capacity())));
        }

        panel.child(Ui.row().gap(8).children(list, detail));
        // Pages are zero-based in Data but shown one-based, so page 0 of 3 reads as 1 of 3.
        panel.child(Ui.badge(ctx.text("panel.page", "page", data.page() + 1, "pages", data.pages())).id("page"));
        // Previous is disabled on page 0, and next when page + 1 reaches pages; for example, on
        // page 2 of 3 next is disabled.
        panel.footer(
            page(ctx, "previous", data.page() - 1, data.page() == 0, state, changes),
            page(ctx, "next", data.page() + 1, data.page() + 1 >= data.pages(), state, changes)
        );
        // Each navigation name gets a footer button that closes this panel first and then calls
        // Actions.navigate.
        for (String name : data.navigation())
            panel.footer(Ui.button("open-" + name).label(ctx.text(titleKey(name))).icon(Ui.item(icon(name))).ghost()
                .onClick(action ->
                {
                    action.closeAndThen(player -> actions.navigate(player, name));
                    return Result.ok();
                }));
        return panel;
    }

    /**
     * Builds a row action button labelled from panel.<name>. remove runs in place and refreshes on
     * success, so the list updates. Every other action closes the panel and runs afterwards; the
     * button reports ok because the result of act is discarded.
     */
    private static Ui.Button action(PanelContext ctx, Actions actions, String name, Row row)
    {
        Ui.Button button = Ui.button(name).label(ctx.text("panel." + name));
        Material material = switch (name)
        {
            case "summon" -> Material.SADDLE;
            case "track" -> Material.COMPASS;
            case "call" -> Material.LEAD;
            case "remove" -> Material.BARRIER;
            // Any other name, such as race-info, gets the horse armor icon.
            default -> Material.GOLDEN_HORSE_ARMOR;
        };
        return button.icon(Ui.item(material)).onClick(action ->
        {
            if (name.equals("remove"))
            {
                Result result = actions.act(action.player(), name, row.id());
                if (result.success())
                    action.refresh();
                return result;
            }
            action.closeAndThen(player -> actions.act(player, name, row.id()));
            return Result.ok();
        });
    }

    /**
     * Footer page button. page is -1 for previous on page 0; that button is disabled, the handler
     * refuses disabled clicks, and the target is clamped to at least 0 anyway.
     */
    private static Ui.Button page(PanelContext ctx, String id, int page, boolean disabled, State state, Changes changes)
    {
        return Ui.button(id).label(ctx.text("menu-" + id)).icon(Ui.item(Material.ARROW)).ghost()
            .disabled(disabled).onClick(action ->
            {
                if (disabled)
                    return Result.error(ctx.text("failed"));
                // Keeps search and sort, so paging never resets the filter; the selection is
                // cleared through Changes.state.
                changes.state(action.player(), new State(state.search(), Math.max(0, page), state.sort()));
                action.refresh();
                return Result.ok();
            });
    }

    /**
     * Language key for a view or navigation title; unknown names, races included, fall to
     * vmenu-races.
     */
    static String titleKey(String name)
    {
        return switch (name)
        {
            case "hub" -> "hub-menu";
            case "training" -> Feature.TRAINING.label();
            case "bets" -> "bet-menu";
            case "stable" -> "herd-stable";
            case "herd" -> "vmenu-herd";
            default -> "vmenu-races";
        };
    }

    /**
     * Icon for a view or navigation name; unknown names, races included, get golden horse armor.
     */
    static Material icon(String name)
    {
        return switch (name)
        {
            case "hub" -> Material.COMPASS;
            case "training" -> Material.HAY_BLOCK;
            case "bets" -> Material.GOLD_INGOT;
            case "stable" -> Material.CHEST;
            case "herd" -> Material.LEAD;
            default -> Material.GOLDEN_HORSE_ARMOR;
        };
    }
}
