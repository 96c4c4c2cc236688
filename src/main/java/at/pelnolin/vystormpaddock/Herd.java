/*
 * Keeps, per player, a capped book of the animals they have seen, each entry holding name, type,
 * world, position and time of sighting. Books load lazily from YAML into a cache on first use.
 * putAndArchive asks worthSaving whether a change is written now or only held in memory until
 * flush, and on overflow it archives the oldest sightings to a separate folder before trimming
 * them. Writes go through the injected file writer, and an empty book deletes its file. arrow and
 * distance format direction and range for display.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The herd book: what the player has seen, persisted per player.
 *
 * <p>One file per player in the herd folder: {@code <uuid>.yml}. A player
 * with no records has no file. Books are cached in memory; changes worth
 * saving are written at once, smaller ones wait for {@link #flush}.
 * Entries pushed out by the cap are kept in an archive folder.</p>
 */
public final class Herd {

    /**
     * Default and highest per-player record caps. The books are kept in
     * memory, so the cap also bounds memory use.
     */
    static final int DEFAULT_MAX = 200;
    /**
     * max(int) clamps any configured limit into the range 1 to MAX_LIMIT.
     */
    static final int MAX_LIMIT = 10000;

    static final double SAVE_DISTANCE = 4.0;  // blocks an entry must move to be worth a write

    private final java.nio.file.Path folder;
    private final AtomicFilesInterface files;

    public record Entry(UUID id, String name, String type, String world,
                        double x, double y, double z, long seen, boolean unnamed) {
        /**
         * Shorter form for callers that don't track naming state; unnamed defaults to false.
         */
        public Entry(UUID id, String name, String type, String world,
                     double x, double y, double z, long seen) {
            this(id, name, type, world, x, y, z, seen, false);
        }
    }

    /** Books per loaded player, kept in memory so records need no disk read. */
    private final Map<UUID, Map<UUID, Entry>> cache = new HashMap<>();
    /**
     * Volatile so a limit set on one thread is seen by putAndArchive on another.
     */
    private volatile int max = DEFAULT_MAX;

    /**
     * Example: 0 becomes 1 and 50000 becomes 10000.
     */
    void max(int limit) { max = Math.clamp(limit, 1, MAX_LIMIT); }
    int max() { return max; }

    public Herd(java.nio.file.Path folder, AtomicFilesInterface files) {
        this.folder = folder;
        this.files = files;
    }

    private java.nio.file.Path file(UUID player) {
        return folder.resolve(player + ".yml");
    }

    public List<Entry> list(UUID player) throws java.io.IOException {
        var out = new ArrayList<>(book(player).values());
        // Newest sighting first.
        out.sort((a, b) -> Long.compare(b.seen(), a.seen()));
        return out;
    }

    public Entry get(UUID player, UUID animal) throws java.io.IOException {
        return book(player).get(animal);
    }

    public void put(UUID player, Entry entry) throws java.io.IOException {
        // The callback does nothing, but displaced entries are still archived.
        putAndArchive(player, entry, displaced -> { });
    }

    /**
     * Records a seen animal. Entries pushed out by the cap are archived and
     * handed to {@code beforeRemoval} before they leave the book.
     */
    void putAndArchive(UUID player, Entry entry, Consumer<Entry> beforeRemoval)
            throws java.io.IOException {
        Map<UUID, Entry> book = book(player);
        Entry old = book.get(entry.id());
        // Only entries already in the book can take this path, because a new id is always worth
        // saving, so the cap is never crossed here.
        if (!worthSaving(old, entry)) {
            book.put(entry.id(), entry);  // kept warm in memory, flushed in batches
            return;
        }
        // Works on a copy so the cache keeps the previous book if an archive write or the save
        // below throws; the copy replaces it only at the end.
        book = new LinkedHashMap<>(book);
        book.put(entry.id(), entry);
        // Read once so a concurrent change to the limit cannot alter it midway.
        int limit = max;
        if (book.size() > limit) {
            var byAge = new ArrayList<>(book.values());
            // Oldest first, and size minus limit entries are removed. Example: a limit of 200 with
            // 201 entries removes the single oldest.
            byAge.sort((a, b) -> Long.compare(a.seen(), b.seen()));
            var archive = folder.resolve("archive").resolve(player.toString());
            Files.createDirectories(archive);
            for (int i = 0; i < byAge.size() - limit; i++) {
                var removed = byAge.get(i);
                // Each archived entry gets its own file named by the animal id, holding a
                // one-entry book.
                save(archive.resolve(removed.id() + ".yml"), Map.of(removed.id(), removed));
                // The callback sees the entry after its archive file exists and before it leaves
                // the book.
                beforeRemoval.accept(removed);
                book.remove(removed.id());
            }
        }
        save(player, book);
        cache.put(player, book);
    }

    public boolean remove(UUID player, UUID animal) throws java.io.IOException {
        Map<UUID, Entry> book = book(player);
        if (book.remove(animal) == null) {
            return false;
        }
        // Removing the last entry leaves an empty book, which save turns into a file deletion.
        save(player, book);
        return true;
    }

    /** Writes a player's cached book and drops it from the cache. */
    public void flush(UUID player) throws java.io.IOException {
        // The book leaves the cache only once it is written, so a failed write keeps it for the
        // next flush; after that the next access reads the file again.
        Map<UUID, Entry> book = cache.get(player);
        if (book != null) {
            save(player, book);
            cache.remove(player);
        }
    }

    /** Flushes every cached book. */
    public void flushAll() throws java.io.IOException {
        // Iterates a copy of the keys because flush removes them from the cache.
        for (UUID player : List.copyOf(cache.keySet())) flush(player);
    }

    /**
     * Whether a change is worth a disk write: new sightings and changes of
     * name, naming state or world always, otherwise only a move of at least
     * {@link #SAVE_DISTANCE} blocks.
     */
    static boolean worthSaving(Entry old, Entry now) {
        if (old == null || old.unnamed() != now.unnamed()
                || !old.name().equals(now.name())
                || !old.world().equals(now.world())) return true;
        double dx = old.x() - now.x();
        double dy = old.y() - now.y();
        double dz = old.z() - now.z();
        // Comparing squared values avoids a square root. Example: a move of (3, 0, 3) gives 18, at
        // least 16, so it is saved; (2, 0, 2) gives 8 and waits for flush.
        return dx * dx + dy * dy + dz * dz >= SAVE_DISTANCE * SAVE_DISTANCE;
    }

    /** Cached book, loaded on first access. Mutate this map directly, then save. */
    private Map<UUID, Entry> book(UUID player) throws java.io.IOException {
        Map<UUID, Entry> book = cache.get(player);
        if (book == null) {
            // A missing file gives an empty, changeable map that is cached like any other.
            book = read(player);
            cache.put(player, book);
        }
        return book;
    }

    private Map<UUID, Entry> read(UUID player) throws java.io.IOException {
        java.nio.file.Path file = file(player);
        var out = new LinkedHashMap<UUID, Entry>();
        if (!Files.exists(file)) return out;
        var yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file));
        } catch (InvalidConfigurationException broken) {
            // Unparseable YAML fails the whole load instead of being taken as an empty book.
            throw new java.io.IOException("Herd file " + file + " is broken", broken);
        }
        ConfigurationSection animals = yaml.getConfigurationSection("animals");
        if (animals == null) return out;
        for (String key : animals.getKeys(false)) {
            var entry = animals.getConfigurationSection(key);
            if (entry == null) continue;  // a broken leaf costs the leaf, not the book
            try {
                UUID id = UUID.fromString(key);
                out.put(id, new Entry(id, entry.getString("name", "?"),
                        entry.getString("type", "HORSE"), entry.getString("world", "world"),
                        entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"),
                        entry.getLong("seen"), entry.getBoolean("unnamed")));
            } catch (IllegalArgumentException ignore) {}
        }
        return out;
    }

    private void save(UUID player, Map<UUID, Entry> book) throws java.io.IOException {
        Files.createDirectories(folder);
        save(file(player), book);
    }

    private void save(java.nio.file.Path file, Map<UUID, Entry> book)
            throws java.io.IOException {
        // An empty book removes the file, which keeps the rule that a player without records has
        // no file.
        if (book.isEmpty()) {
            Files.deleteIfExists(file);
            return;
        }
        var yaml = new YamlConfiguration();
        yaml.set("schema", 1);
        for (var entry : book.values()) {
            String base = "animals." + entry.id();
            yaml.set(base + ".name", entry.name());
            // Written only when true; read() defaults a missing flag to false.
            if (entry.unnamed()) yaml.set(base + ".unnamed", true);
            yaml.set(base + ".type", entry.type());
            yaml.set(base + ".world", entry.world());
            // coordinates rounded to a tenth of a block
            yaml.set(base + ".x", Math.round(entry.x() * 10) / 10.0);
            yaml.set(base + ".y", Math.round(entry.y() * 10) / 10.0);
            yaml.set(base + ".z", Math.round(entry.z() * 10) / 10.0);
            yaml.set(base + ".seen", entry.seen());
        }
        // The actual write is delegated to the injected files object.
        files.write(file, yaml);
    }

    private static final String[] ARROWS =
            {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"}; // straight ahead first, clockwise

    /** Bearing from the player's yaw to a target, one of eight arrows. */
    static String arrow(float yaw, double dx, double dz) {
        // The angle is expressed in yaw terms so it can be compared directly with the player's
        // yaw.
        double target = Math.toDegrees(Math.atan2(-dx, dz)); // yaw convention: 0 south, 90 west
        // Brings the difference into -180 to 180 whatever sign the yaw has. Example: yaw 0 and a
        // target at dx -1, dz 0 give target 90 and relative 90.
        double relative = ((target - yaw) % 360 + 540) % 360 - 180;
        // 90 divided by 45 is 2, which picks the right-pointing arrow; floorMod maps -180 (index
        // -4) to 4, the backward arrow.
        int index = Math.floorMod(Math.round(relative / 45.0), 8);
        return ARROWS[index];
    }

    /** Meters up to a kilometer, tenths of a kilometer from then on. */
    static String distance(double blocks) {
        // Example: 999.4 gives "999 m" and 1500 gives "1.5 km"; values just under 1000 can round
        // to "1000 m".
        return blocks < 1000
                ? Math.round(blocks) + " m"
                : String.format(java.util.Locale.ROOT, "%.1f km", blocks / 1000);
    }
}
