/*
 * Publishes two ranking boards in the shared paddock placeholder namespace, both computed on
 * demand from the current Races. One board counts how many ready courses each rider holds the
 * record on. The other counts how many times each rider has on ready courses. apply registers or
 * removes both boards together. Each board calls top with the requested row count; top tallies per
 * rider in a map of Count records, then sorts by count descending with a case-insensitive name
 * tiebreak.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * The paddock's ranking boards: most course records and most course times.
 */
final class PaddockRankings {
    static final String RECORDS = "race-records";
    static final String FINISHED = "courses-finished";

    private PaddockRankings() {
    }

    /** Per-rider tally with the name to show for the row. */
    private record Count(String name, long at, int value) {
        Count add(Races.Time time) {
            // The newest entry with a name names the row; a blank name never replaces one.
            boolean newer = time.at() >= at && !shown(time).isBlank();
            // Example: a row "Ann" at 100 meeting a time "Bob" at 50 keeps "Ann", but a time "Bob"
            // at 200 takes "Bob". A blank row name is replaced by any entry's name. at always
            // moves to the later stamp, and value grows by one.
            return new Count(!newer && !name.isBlank() ? name : shown(time),
                    Math.max(at, time.at()), value + 1);
        }

        /** The recorded name, or empty for a missing or unknown ("?") one. */
        static String shown(Races.Time time) {
            return time.name() != null && !time.name().equals("?") ? time.name() : "";
        }
    }

    /** Registers or removes both ranking boards. */
    static void apply(Plugin plugin, PlaceholderInterface registry, boolean on,
            Supplier<Races> races, UnaryOperator<String> ref) {
        // Removal only happens if the namespace exists, and only the two boards go; the
        // namespace's other placeholders stay.
        if (!on) {
            registry.namespace(PaddockPlaceholders.NAMESPACE).ifPresent(n -> {
                n.removeRanking(RECORDS);
                n.removeRanking(FINISHED);
            });
            return;
        }
        // The board lambdas call races.get() on every query, so a replaced Races instance is
        // picked up without registering again.
        PlaceholderNamespace ns = registry.register(plugin, PaddockPlaceholders.NAMESPACE);
        ns.ranking(RECORDS,
                RankingInfo.of(ref.apply("rankings.race-records.label"),
                        ref.apply("rankings.race-records.description")),
                n -> top(races.get(), true, n));
        ns.ranking(FINISHED,
                RankingInfo.of(ref.apply("rankings.courses-finished.label"),
                        ref.apply("rankings.courses-finished.description")),
                n -> top(races.get(), false, n));
    }

    /**
     * Who holds the most course records, or who has the most course times; courses that are not
     * ready are skipped.
     */
    static List<RankingSource.Row> top(Races races, boolean records, int n) {
        if (races == null) {
            return List.of();
        }
        Map<UUID, Count> counts = new LinkedHashMap<>();
        for (Races.Course course : races.courses()) {
            if (!course.ready()) {
                continue;
            }
            if (records) {
                // For records, only each course's top time counts, giving its holder one point per
                // course.
                List<Races.Time> best = Races.top(course, 1);
                if (!best.isEmpty()) {
                    add(counts, best.getFirst());
                }
            } else {
                // Otherwise every entry in the course's times map counts. That map is keyed by
                // player id, so this is the number of ready courses a rider has a time on.
                for (Races.Time time : course.times().values()) {
                    add(counts, time);
                }
            }
        }
        List<RankingSource.Row> rows = new ArrayList<>(counts.size());
        counts.forEach((rider, count) ->
                rows.add(new RankingSource.Row(rider, count.name(), count.value())));
        // Ties on value are broken by the name lower-cased under Locale.ROOT; rows equal on both
        // keep the LinkedHashMap insertion order, because List.sort is stable.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value).reversed()
                .thenComparing(row -> row.name().toLowerCase(Locale.ROOT)));
        // When there are more rows than n, an immutable copy of the first n is returned, so n of 0
        // gives an empty list; otherwise the list built here is returned as is.
        return rows.size() > n ? List.copyOf(rows.subList(0, n)) : rows;
    }

    private static void add(Map<UUID, Count> counts, Races.Time time) {
        // merge stores a fresh Count of 1 for a rider's first time; later times are folded into
        // the existing Count, and the fresh value is then ignored.
        counts.merge(time.player(), new Count(Count.shown(time), time.at(), 1),
                (old, ignored) -> old.add(time));
    }
}
