/*
 * Builds the panel-library page that lists one stable horse's riders and wires its add and remove
 * buttons. spec() registers the page with an access check, the render callback and a chest
 * fallback. render() loads a Riders.View for the horse id passed as the panel argument and hands
 * it to the static build() together with callbacks bound to that id. Clicking add goes through the
 * player picker or a chat prompt. Clicking remove calls Riders.remove, and result() then refreshes
 * the page and turns the outcome into a toast. Optional core features are probed through has()
 * before they are used.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Library panel page listing a stable horse's riders, with an add / remove flow. */
final class RidersMenu {

    static final String PANEL = "riders";

    private final PaddockPlugin plugin;

    RidersMenu(PaddockPlugin plugin) { this.plugin = plugin; }

    /** The {@code riders} page, gated by {@link PaddockPlugin#ridersAllowed}. */
    PanelSpec spec() {
        PanelSpec.Builder spec = PanelSpec.builder(plugin.lang().ref("riders-button"))
                .access(plugin::ridersAllowed)
                .render(this::render);
        // The fallback depends on the core's capabilities: a core reporting
        // "panel-fallback-context" passes the panel argument to the chest, while older cores get a
        // fallback that works out the horse itself through plugin.riderTarget(player).
        if (has("panel-fallback-context")) {
            PaddockPicks.contextFallback(spec, (player, arg) -> RidersChest.open(plugin, player, arg));
        } else {
            spec.fallback(player -> RidersChest.open(plugin, player, plugin.riderTarget(player)));
        }
        return spec.build();
    }

    /** Whether the running core reports a capability; false on cores that cannot answer. */
    static boolean has(String capability) {
        // LinkageError is caught as well as runtime errors, so a core without CoreApi.has counts
        // as lacking every capability instead of breaking the page.
        try {
            return CoreApi.has(capability);
        } catch (RuntimeException | LinkageError old) {
            return false;
        }
    }

    Panel render(PanelContext ctx) {
        // The horse id is captured once so the callbacks below act on the same horse that was
        // rendered, even though they run later on a click.
        final String horseId = ctx.arg();
        Riders.View view = Riders.view(plugin, ctx.player(), horseId);
        // The list layout is requested only when the core reports "panel-list-layout"; otherwise
        // the section keeps its default layout.
        return build(view, ctx::text, has("panel-list-layout"), new Actions() {
            @Override
            public Result add(PanelAction a) { return RidersMenu.this.add(a, horseId); }

            @Override
            public Result remove(PanelAction a, Riders.Rider rider) {
                // Each remove button passes its own rider; the returned message goes through
                // result(), which refreshes the page before the toast is shown.
                return result(a, Riders.remove(plugin, a.player(), horseId, rider));
            }
        });
    }

    /**
     * Builds the riders page. Static and decoupled from the plugin. An unloaded horse
     * only shows a "not loaded" note; a loaded one shows the add button and its riders.
     */
    static Panel build(Riders.View v, Text t, boolean lists, Actions actions) {
        Panel panel = Panel.page(t.of("riders-title", "name", v.horseName()))
                .icon(Ui.item(Material.LEAD))
                .size(Panel.Size.MEDIUM);
        // The cast keeps the Ui.Section type after id(), because list() and child() are called on
        // it below. The count reads riders().size() even when the horse is not loaded.
        Ui.Section section = (Ui.Section) Ui.section(t.of("riders-section", "count", v.riders().size()))
                .id("riders");
        if (lists) section.list();
        // An unloaded horse gets only the note, with no add or rider buttons, so no callback can
        // fire for it.
        if (!v.loaded()) {
            section.child(Ui.text(t.of("riders-not-loaded")).id("not-loaded"));
        } else {
            section.child(Ui.button("trust-add")
                    .label(t.of("riders-add"))
                    .icon(Ui.item(Material.NAME_TAG))
                    .primary()
                    .tooltip(t.of("riders-add-hint", "name", v.horseName()))
                    .onClick(actions::add));
            if (v.riders().isEmpty()) {
                section.child(Ui.text(t.of("riders-none", "name", v.horseName())).id("none"));
            }
            for (Riders.Rider rider : v.riders()) {
                // Button ids come from the rider id, so each rider's button is distinct. The
                // lambda captures this rider, and the confirm dialog has to be accepted before
                // actions.remove runs.
                section.child(Ui.button("rider-" + rider.id())
                        .label(rider.name())
                        .icon(Ui.item(Material.PLAYER_HEAD))
                        .danger()
                        .tooltip(t.of("riders-remove-hint"))
                        .confirm(t.of("riders-remove-title"),
                                t.of("riders-remove-text", "player", rider.name(), "name", v.horseName()))
                        .onClick(a -> actions.remove(a, rider)));
            }
        }
        panel.child(section);
        // The footer link to the "herd" page, with an empty argument, is added in both the loaded
        // and the unloaded case.
        panel.footer(Ui.button("open-herd")
                .label(t.of("vmenu-herd"))
                .icon(Ui.item(Material.LEAD))
                .ghost()
                .navigate("herd", ""));
        return panel;
    }

    /**
     * Add a rider via the player picker when the core offers it, with the chat prompt
     * as the fallback. Picker references live in {@link PaddockPicks} behind
     * {@link LinkageError} catches.
     */
    private Result add(PanelAction a, String horseId) {
        Player player = a.player();
        // The loaded check is repeated at click time rather than reusing the rendered view. The
        // picker is tried only when the core reports it; a LinkageError from an older core falls
        // through to the chat prompt.
        if (Riders.view(plugin, player, horseId).loaded() && has("player-picker")) {
            try {
                return PaddockPicks.pickRider(plugin, a, horseId);
            } catch (LinkageError olderCore) {
                plugin.getLogger().fine("Player picker not available: " + olderCore);
            }
        }
        // The panel is closed before the prompt opens. The ok result carries no text, so no toast
        // appears.
        a.closeAndThen(p -> plugin.promptRider(p, horseId));
        return Result.ok();
    }

    /** Translate a mutation result into the button's toast and refresh the page. */
    private Result result(PanelAction a, PaddockPlugin.Msg msg) {
        // The page is refreshed whatever the outcome. msg.ok() then picks the toast kind; for
        // example, a failed removal comes back as Result.error with the translated text.
        a.refresh();
        String text = plugin.lang().plain(a.player(), msg.key(), msg.args());
        return msg.ok() ? Result.ok(text) : Result.error(text);
    }

    /** Button callbacks of the riders page. */
    interface Actions {

        Result add(PanelAction action);

        Result remove(PanelAction action, Riders.Rider rider);
    }

    /** {@code Lang}-like text lookup used by the layout. */
    @FunctionalInterface
    interface Text {

        /**
         * Values alternate placeholder name and value, as in of("riders-title", "name", horse).
         */
        String of(String key, Object... values);
    }
}
