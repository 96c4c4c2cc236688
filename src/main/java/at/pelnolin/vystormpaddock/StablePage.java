/*
 * Filters a list of stored animals by a free-text query, orders it by one of four
 * player-selectable modes and cuts out one page, clamping the requested page number into range.
 * The overloads of of fill in defaults (oldest first, SIZE slots, raw type ids as labels), and all
 * of them end in the six-argument version. A player's chosen mode is saved as the enum constant's
 * name in the player's persistent data: preferred reads it back and remember writes it. animalId
 * maps a menu slot to the animal on the built page.
 */
package at.pelnolin.vystormpaddock;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import at.pelnolin.vystormpaddock.Stable.Stored;

/** Searched and sorted pages of stored stable animals. */
record StablePage(List<Stored> animals, String search, int number, int pages, int matches, Sort sort) {
    /**
     * Default slot count per page, used when no size is passed.
     */
    static final int SIZE = 45;
    private static final NamespacedKey SORT = new NamespacedKey("vystormpaddock", "stable_sort");

    /** A player's chosen stable order, kept in the player's persistent data. */
    static Sort preferred(Player player) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        String value = data.get(SORT, PersistentDataType.STRING);
        try {
            // A missing entry falls back to OLDEST, and so does a name that no longer matches a
            // constant, because valueOf throws IllegalArgumentException for unknown names;
            // renaming a constant therefore resets saved choices.
            return value == null ? Sort.OLDEST : Sort.valueOf(value);
        } catch (IllegalArgumentException unknown) {
            return Sort.OLDEST;
        }
    }

    /** Records the player's most recent stable order. */
    static void remember(Player player, Sort sort) {
        player.getPersistentDataContainer().set(SORT, PersistentDataType.STRING, sort.name());
    }

    /** Stable ordering available to players. */
    enum Sort {
        OLDEST, NEWEST, NAME, TYPE;

        Sort next() {
            // Cycles through the constants in declaration order, wrapping from TYPE back to
            // OLDEST.
            return values()[(ordinal() + 1) % values().length];
        }

        String key() {
            // NEWEST, for example, gives menu-sort-newest.
            return "menu-sort-" + name().toLowerCase(Locale.ROOT);
        }

        /** Creates a total, deterministic ordering for paging. */
        Comparator<Stored> comparator() {
            Comparator<Stored> byName = Comparator.comparing(Stored::name, String.CASE_INSENSITIVE_ORDER);
            return switch (this) {
                // Every mode ends with the id tiebreak, so equal times, names or types still sort
                // the same way on each call and page boundaries stay stable.
                case OLDEST -> Comparator.comparingLong(Stored::storedAt).thenComparing(Stored::id);
                // Only the time is reversed; ties still fall back to ascending id.
                case NEWEST -> Comparator.comparingLong(Stored::storedAt).reversed().thenComparing(Stored::id);
                case NAME -> byName.thenComparingLong(Stored::storedAt).thenComparing(Stored::id);
                case TYPE -> Comparator.comparing(Stored::type).thenComparing(byName).thenComparing(Stored::id);
            };
        }
    }

    /** Builds one clamped page in oldest-first order, searching case-insensitively. */
    static StablePage of(List<Stored> animals, String search, int requested) {
        return of(animals, search, requested, Sort.OLDEST);
    }

    /** Builds and clamps one sorted page for the given ordering mode. */
    static StablePage of(List<Stored> animals, String search, int requested, Sort sort) {
        return of(animals, search, requested, sort, SIZE);
    }

    /** Builds and clamps one sorted page using a menu-appropriate page size. */
    static StablePage of(List<Stored> animals, String search, int requested, Sort sort, int size) {
        return of(animals, search, requested, sort, size, type -> type);
    }

    /** Builds and clamps one sorted page, including type labels in free-text search. */
    static StablePage of(List<Stored> animals, String search, int requested, Sort sort, int size,
            Function<String, String> typeLabel) {
        String query = search == null ? "" : search.strip();
        // Underscores in the query and in type ids both become spaces, so either spelling matches.
        // An empty query matches every animal, since every string contains the empty string.
        String wanted = query.toLowerCase(Locale.ROOT).replace('_', ' ');
        List<Stored> found = animals.stream()
                .filter(a -> a.name().toLowerCase(Locale.ROOT).contains(wanted)
                        || typeLabel.apply(a.type()).toLowerCase(Locale.ROOT).contains(wanted)
                        || a.type().toLowerCase(Locale.ROOT).replace('_', ' ').contains(wanted))
                .sorted(sort.comparator()).toList();
        // Ceiling division with at least one page: 46 matches at size 45 give (46 + 44) / 45 = 2
        // pages, and zero matches still give one empty page.
        int pages = Math.max(1, (found.size() + size - 1) / size);
        // Out-of-range requests are pulled to the nearest valid page: with 2 pages, -3 becomes 0
        // and 5 becomes 1, so page 1 holds subList(45, 46).
        int page = Math.clamp(requested, 0, pages - 1);
        // The stripped but not lowercased query is kept on the page.
        return new StablePage(List.copyOf(found.subList(page * size, Math.min(found.size(), (page + 1) * size))),
                query, page, pages, found.size(), sort);
    }

    /** The animal id for a slot on this page, or {@code null} for an empty slot. */
    String animalId(int slot) {
        // Slots past the last animal, as on a partly filled final page, give null.
        return slot >= 0 && slot < animals.size() ? animals.get(slot).id() : null;
    }
}
