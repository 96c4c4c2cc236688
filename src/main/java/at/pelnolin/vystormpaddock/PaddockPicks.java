/*
 * Builds the picker that adds a trusted rider to a horse, and opens it either inside a panel
 * action or directly for a player. Both entry points share pick. pick reads the horse's current
 * riders once when the picker is built, so its filter works from that snapshot for as long as the
 * picker stays open. The direct variant also passes a PickReturn that names the "riders" panel and
 * the horse id.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Rider pickers for the paddock panels.
 */
final class PaddockPicks {
    private PaddockPicks() {
    }

    /** Opens the chest view for a player, given the panel's argument. */
    @FunctionalInterface
    interface Chest {
        void open(Player player, String arg);
    }

    /**
     * When a panel context cannot be restored, the chest is opened again with the context's argument.
     */
    static void contextFallback(PanelSpec.Builder spec, Chest chest) {
        spec.contextFallback((player, ctx) -> chest.open(player, ctx.arg()));
    }

    /**
     * Variant for code already running inside a panel action: the pickers service's Result for
     * this action is returned to the caller.
     */
    static Result pickRider(PaddockPlugin plugin, PanelAction a, String horseId) {
        return plugin.core().gui().pickers().players(a, pick(plugin, a.player(), horseId));
    }

    static void pickRider(PaddockPlugin plugin, Player player, String horseId) {
        plugin.core().gui().pickers().players(plugin.host, player, pick(plugin, player, horseId),
                PickReturn.panel(plugin.host, "riders", horseId));
    }

    /**
     * A single-choice picker that leaves out the viewer and every player already trusted as a rider
     * of this horse; the chosen player is added as a rider.
     */
    static PlayerPick pick(PaddockPlugin plugin, Player viewer, String horseId) {
        Lang lang = plugin.lang();
        // Set.copyOf takes a fixed snapshot of the riders trusted at build time, so a rider
        // trusted later by another path is still offered until a new picker is built.
        Set<UUID> already = Set.copyOf(Riders.trusted(plugin, viewer, horseId));
        return PlayerPick.builder(lang.ref("riders-pick-title"))
                .subtitle(lang.ref("riders-pick-subtitle"))
                .includeSelf(false)
                .filter((player, candidate) -> !already.contains(candidate.id()))
                .single()
                .onPick((player, picks) -> {
                    // When nothing is chosen, the pick ends as a plain ok with no text and no
                    // rider is added.
                    if (picks.chosen().isEmpty()) {
                        return Result.ok();
                    }
                    // single() limits the pick to one player, so only the first chosen entry is
                    // used.
                    PickedPlayer chosen = picks.chosen().getFirst();
                    PaddockPlugin.Msg msg = Riders.add(plugin, player, horseId, chosen.id(), chosen.name());
                    // The Msg from Riders.add carries a language key, its arguments and whether
                    // the add succeeded; the same localized text goes out either way, and only the
                    // Result kind differs.
                    String text = lang.plain(player, msg.key(), msg.args());
                    return msg.ok() ? Result.ok(text) : Result.error(text);
                })
                .build();
    }
}
