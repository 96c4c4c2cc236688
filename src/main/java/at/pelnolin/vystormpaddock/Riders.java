/*
 * Reads and changes a horse's trusted riders for the riders chest, always finding the horse
 * through plugin.ownedHorse for the acting player. view builds a sorted snapshot, falling back to
 * a herd book name when the horse is not loaded. add and remove first pass checked, which joins
 * the riders permission gate with the owned-horse lookup, and turn a null from it into a refusal
 * message; otherwise the change and its message come from plugin.trustMsg.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;

/**
 * Reading and changing the trusted riders of an owned horse, gated by permission and by the
 * horse being loaded.
 */
final class Riders {

    private Riders() {
    }

    /** One rider as the chest shows them. */
    record Rider(UUID id, String name) {
    }

    /**
     * Everything the chest needs, read in one step. {@code loaded} is false when the horse is
     * not found.
     */
    record View(String horseId, String horseName, boolean loaded, List<Rider> riders) {
    }

    /**
     * The riders of one of the player's horses, sorted by name.
     */
    static View view(PaddockPlugin plugin, Player actor, String horseId) {
        AbstractHorse horse = plugin.ownedHorse(actor, horseId);
        if (horse == null) {
            // The horse is not loaded; take its name from the herd book.
            return new View(horseId, herdName(plugin, actor, horseId), false, List.of());
        }
        List<Rider> riders = new ArrayList<>();
        for (UUID id : plugin.claims().trusted(horse)) {
            // The offline player's name can be null; the first eight characters of the UUID stand
            // in for it.
            String name = Bukkit.getOfflinePlayer(id).getName();
            riders.add(new Rider(id, name == null ? id.toString().substring(0, 8) : name));
        }
        // Case is ignored when sorting; List.sort is stable, so equal names keep the order trusted
        // returned them in.
        riders.sort(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)));
        // List.copyOf hands the chest an unmodifiable list.
        return new View(horseId, PaddockPlugin.name(horse), true, List.copyOf(riders));
    }

    /** The name from {@link HerdBook} for one of our ids; or {@code "?"} when none exists. */
    private static String herdName(PaddockPlugin plugin, Player actor, String horseId) {
        try {
            HerdBook book = plugin.herdBook();
            if (book != null) {
                for (Herd.Entry entry : book.entries(actor)) {
                    // horseId has to match the UUID's string form exactly, since plain equals is
                    // used.
                    if (entry.id().toString().equals(horseId)) {
                        return entry.name();
                    }
                }
            }
        } catch (IOException unreadable) {
            // An unreadable herd book is only logged at fine level and the name becomes "?".
            plugin.getLogger().fine("Herd book not readable: " + unreadable);
        }
        return "?";
    }

    /**
     * The trusted riders of an owned horse; the empty set when the horse is not loaded.
     */
    static Set<UUID> trusted(PaddockPlugin plugin, Player actor, String horseId) {
        AbstractHorse horse = plugin.ownedHorse(actor, horseId);
        return horse == null ? Set.of() : plugin.claims().trusted(horse);
    }

    /** Adds a rider, checked against permission and a loaded horse. */
    static PaddockPlugin.Msg add(PaddockPlugin plugin, Player actor, String horseId, UUID target,
                                 String name) {
        AbstractHorse horse = checked(plugin, actor, horseId);
        if (horse == null) {
            return refusal(plugin, actor);
        }
        return plugin.trustMsg(horse, target, name, true);
    }

    static PaddockPlugin.Msg remove(PaddockPlugin plugin, Player actor, String horseId, Rider rider) {
        AbstractHorse horse = checked(plugin, actor, horseId);
        if (horse == null) {
            return refusal(plugin, actor);
        }
        return plugin.trustMsg(horse, rider.id(), rider.name(), false);
    }

    private static AbstractHorse checked(PaddockPlugin plugin, Player actor, String horseId) {
        // null covers both refusals, a rider change not allowed and a horse not loaded; refusal
        // works out which applies.
        return plugin.ridersAllowed(actor) ? plugin.ownedHorse(actor, horseId) : null;
    }

    /**
     * The message explaining why a change was refused.
     */
    private static PaddockPlugin.Msg refusal(PaddockPlugin plugin, Player actor) {
        // The feature check comes first, so with the feature off the reply is feature-off even for
        // a player without permission.
        if (!PaddockPlugin.enabled(plugin, Feature.TRUST)) {
            return new PaddockPlugin.Msg(false, "feature-off");
        }
        if (!actor.hasPermission("vystormpaddock.use")) {
            return new PaddockPlugin.Msg(false, "denied");
        }
        // Feature on and permission given: all that is left is a horse not loaded
        return new PaddockPlugin.Msg(false, "riders-not-loaded");
    }
}
