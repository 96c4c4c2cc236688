/*
 * Registers the paddock placeholder namespace, reading every value through the Source callbacks so
 * that plugin state is read when a placeholder resolves, not when it is registered. Per-player
 * values give stable slots, the stored count, and the training levels and claim owner of the horse
 * the player is mounted on. Resolvers that take a course argument give the viewer's best time and
 * rank and the course record, and one global value counts ready courses. Each value first checks
 * its Feature toggle and falls back to an empty string. The race helpers at the bottom share the
 * enabled-and-loaded test and the course lookup.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderContext;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The paddock placeholder namespace. Values of a disabled feature come back empty.
 */
final class PaddockPlaceholders {
    static final String NAMESPACE = "paddock";

    private PaddockPlaceholders() {
    }

    /** Everything the placeholder functions need from the running plugin. */
    interface Source {
        boolean on(Feature feature);

        int slots(Player player);

        int stored(UUID player);

        Claims claims();

        Races races();
    }

    /**
     * describe maps a language key to a description text; the namespace handed back by the
     * registry is returned so callers can hold on to it.
     */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
            UnaryOperator<String> describe) {
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);
        // Unlike stable_stored, this value has no cache and no check for a negative number.
        ns.player("stable_slots", describe.apply("placeholder.stable_slots"), player ->
                source.on(Feature.STABLE) ? source.slots(player) : "");
        // Cached for 100 ticks; a negative count reads as empty.
        ns.add(PlaceholderValue.viewer("stable_stored", viewer -> {
            if (!source.on(Feature.STABLE)) {
                return "";
            }
            int stored = source.stored(viewer.getUniqueId());
            return stored < 0 ? "" : stored;
        }).cacheTicks(100).description(describe.apply("placeholder.stable_stored")));
        // Training levels of the horse the player is riding.
        ns.player("mount_speed_level", describe.apply("placeholder.mount_speed_level"), player -> {
            if (!source.on(Feature.TRAINING)) {
                return "";
            }
            // Only a player whose vehicle is an AbstractHorse gets a level; on foot or in any
            // other vehicle the value is empty, and AnimalTraining.read runs on every resolution.
            return player.getVehicle() instanceof AbstractHorse horse
                    ? AnimalTraining.read(horse).speedLevel() : "";
        });
        ns.player("mount_jump_level", describe.apply("placeholder.mount_jump_level"), player -> {
            if (!source.on(Feature.TRAINING)) {
                return "";
            }
            return player.getVehicle() instanceof AbstractHorse horse
                    ? AnimalTraining.read(horse).jumpLevel() : "";
        });
        // Claim owner of the horse the player is riding.
        ns.player("mount_owner", describe.apply("placeholder.mount_owner"), player -> {
            // The feature test, the mount test and the claims null test all lead to empty; the
            // pattern variable horse is bound only when the negated instanceof fails, which is why
            // it sits in the same condition as the other tests.
            if (!source.on(Feature.CLAIMS)
                    || !(player.getVehicle() instanceof AbstractHorse horse) || source.claims() == null) {
                return "";
            }
            String ownerName = source.claims().ownerName(horse);
            return ownerName == null ? "" : ownerName;
        });
        // Course placeholders take the course name as argument; an unknown course gives null while races are on.
        ns.resolver("race_best", describe.apply("placeholder.race_best"), "<course>", c -> {
            // course() already returns null when races are off, so races(source) is asked again
            // here to tell an off feature (empty) apart from a blank or unknown course name
            // (null).
            Races.Course course = course(source, c);
            if (course == null) {
                return races(source) ? null : "";
            }
            // A context without a viewer, or a viewer with no time on this course, gives empty;
            // otherwise Races.time formats the stored milliseconds.
            Races.Time time = c.viewerId() == null ? null : course.times().get(c.viewerId());
            return time == null ? "" : Races.time(time.millis());
        });
        ns.resolver("race_rank", describe.apply("placeholder.race_rank"), "<course>", c -> {
            Races.Course course = course(source, c);
            if (course == null) {
                return races(source) ? null : "";
            }
            // Without a viewer the rank is 0 rather than empty; otherwise Races.rank works out the
            // viewer's place.
            return c.viewerId() == null ? 0 : Races.rank(course, c.viewerId());
        });
        ns.resolver("race_record", describe.apply("placeholder.race_record"), "<course>", c -> {
            Races.Course course = course(source, c);
            if (course == null) {
                return races(source) ? null : "";
            }
            // The record is the single entry that Races.top returns with a limit of 1; a course
            // with no times gives empty.
            List<Races.Time> top = Races.top(course, 1);
            return top.isEmpty() ? "" : Races.time(top.getFirst().millis());
        });
        // Only courses reporting ready are counted, so a loaded course that is not ready is left
        // out; with races off or not loaded the value is empty.
        ns.global("race_courses", describe.apply("placeholder.race_courses"),
                () -> races(source) ? source.races().courses().stream().filter(Races.Course::ready).count() : "");
        return ns;
    }

    /** Whether races are enabled and loaded. */
    private static boolean races(Source source) {
        return source.on(Feature.RACES) && source.races() != null;
    }

    /**
     * Looks up the course named by the first extra argument; it gives null when races are off,
     * when the argument is missing or blank, or when Races.get returns null.
     */
    private static Races.Course course(Source source, PlaceholderContext c) {
        if (!races(source)) {
            return null;
        }
        String name = c.rest(0);
        return name == null || name.isBlank() ? null : source.races().get(name);
    }
}
