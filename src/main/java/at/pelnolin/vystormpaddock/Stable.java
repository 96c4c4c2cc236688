/*
 * Keeps each player's stored animals in a YAML file named by the player's UUID, under the given
 * folder. read() parses a file strictly and decode() turns one entry into a Stored. list() and
 * unavailable() split the entries into readable ones and ones the menu cannot show, and save()
 * rewrites the whole file while carrying over old entries it could not decode. release() orders
 * the save, the spawn and a possible rollback. The static helpers resolve command arguments and
 * tab completions against the oldest-first order that list() returns, and slots() derives the slot
 * allowance from permissions. The reported set is the only state kept between calls; it limits
 * logging to once per broken entry.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player storage of stored animals, kept as one YAML file per player.
 * Animal payloads are stored as base64 blobs.
 * Methods that load or save the stable perform blocking I/O.
 */
public final class Stable {

    /**
     * One stored animal. {@code unnamed} marks an animal without a name of its own;
     * menus show its type instead.
     */
    public record Stored(String id, String name, String type, long storedAt, byte[] data, boolean unnamed) {

        /**
         * Shorthand for a named animal; unnamed defaults to false.
         */
        public Stored(String id, String name, String type, long storedAt, byte[] data) {
            this(id, name, type, storedAt, data, false);
        }
    }

    private final Path folder;
    private final Logger log;
    /**
     * Writes each saved file; save() relies on it to replace the file atomically.
     */
    private final AtomicFilesInterface files;
    /** Entries already reported this session, so listing does not log every time. */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public Stable(Path folder, AtomicFilesInterface files) {
        // Uses a logger named "VystormPaddock" when none is given.
        this(folder, Logger.getLogger("VystormPaddock"), files);
    }

    public Stable(Path folder, Logger log, AtomicFilesInterface files) {
        this.folder = folder;
        this.log = log;
        this.files = files;
    }

    private Path file(UUID player) {
        // The file name is the UUID string followed by ".yml".
        return folder.resolve(player + ".yml");
    }

    /** Strictly parses one stable file; corruption must never be treated as empty. */
    private static YamlConfiguration read(Path file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file));
        } catch (InvalidConfigurationException broken) {
            throw new IOException("Stable file " + file + " is broken", broken);
        }
        // A non-section value under "animals" would otherwise look like an empty stable. save()
        // also reads through here, so throwing stops a save from overwriting such a file.
        if (yaml.contains("animals") && !yaml.isConfigurationSection("animals")) {
            throw new IOException("Stable file " + file + " has an invalid animals section; it was left unchanged");
        }
        return yaml;
    }

    /** Decodes one entry; missing or invalid base64 data throws {@link IllegalArgumentException}. */
    private static Stored decode(String id, ConfigurationSection entry) {
        // An absent or empty data value is rejected explicitly. Invalid base64 throws
        // IllegalArgumentException from the decoder. The other fields fall back to defaults: name
        // "?", type "HORSE", stored-at 0 and unnamed false.
        if (entry.getString("data", "").isEmpty()) {
            throw new IllegalArgumentException("missing data");
        }
        return new Stored(id,
                entry.getString("name", "?"),
                entry.getString("type", "HORSE"),
                entry.getLong("stored-at"),
                Base64.getDecoder().decode(entry.getString("data", "")),
                entry.getBoolean("unnamed"));
    }

    /** A player's stored animals, oldest first. A broken file is an error, not empty. */
    public List<Stored> list(UUID player) throws IOException {
        Path file = file(player);
        List<Stored> out = new ArrayList<>();
        // A player with no file has an empty stable, not an error.
        if (!Files.exists(file)) return out;
        YamlConfiguration yaml = read(file);
        ConfigurationSection animals = yaml.getConfigurationSection("animals");
        if (animals == null) return out;
        for (String id : animals.getKeys(false)) {
            ConfigurationSection entry = animals.getConfigurationSection(id);
            if (entry == null) {
                // The key is "player/id", and Set.add is true only the first time, so each broken
                // entry logs once for this Stable instance however often the list is read.
                if (reported.add(player + "/" + id)) {
                    log.severe("Stable of " + player + ": animal '" + id + "' in "
                            + file.getFileName() + " is not a section. It is hidden but"
                            + " kept unchanged in the file.");
                }
                continue;
            }
            try {
                out.add(decode(id, entry));
            } catch (IllegalArgumentException broken) {
                if (reported.add(player + "/" + id)) {
                    log.severe("Stable of " + player + ": animal '" + id + "' ("
                            + entry.getString("name", "?") + ") in "
                            + file.getFileName() + " has unreadable data ("
                            + broken.getMessage() + "). It is hidden but kept unchanged"
                            + " in the file; fix its 'data' value.");
                }
            }
        }
        // Sorting is ascending by storedAt and keeps file order on ties. This order defines the
        // one-based numbers used by find() and completions().
        out.sort((a, b) -> Long.compare(a.storedAt(), b.storedAt()));
        return out;
    }

    /** Names of entries the menu cannot show. */
    List<String> unavailable(UUID player) throws IOException {
        // Applies the same checks as list() but collects labels: a non-section entry by its id, an
        // undecodable one as "name (id)". For example, an entry a1 named Star with bad data
        // becomes "Star (a1)".
        if (!Files.exists(file(player))) return List.of();
        ConfigurationSection animals = read(file(player)).getConfigurationSection("animals");
        if (animals == null) return List.of();
        List<String> broken = new ArrayList<>();
        for (String id : animals.getKeys(false)) {
            ConfigurationSection entry = animals.getConfigurationSection(id);
            if (entry == null) { broken.add(id); continue; }
            try {
                decode(id, entry);
            } catch (IllegalArgumentException invalid) {
                broken.add(entry.getString("name", "?") + " (" + id + ")");
            }
        }
        return broken;
    }

    /**
     * Releases an animal from storage onto the field. The removal is saved first;
     * the entry is restored only if spawning failed and the animal is not in the world.
     *
     * @param spawn releases the captured animal into the world
     * @param inWorld whether the animal is still present in the world
     * @return whether the animal was spawned
     */
    boolean release(UUID player, List<Stored> animals, Stored chosen,
                    BooleanSupplier spawn, BooleanSupplier inWorld) throws IOException {
        // List.remove uses record equality, which compares the byte[] by reference, so chosen must
        // come from this list. If it is not found, false is returned and nothing is saved.
        if (!animals.remove(chosen)) return false;
        // The removal is saved before spawning, so no failure during the spawn can leave the
        // animal both stored and in the world.
        save(player, animals);
        boolean spawned = false;
        try {
            // If spawn throws, spawned stays false, the finally block still runs the rollback
            // check, and the exception propagates afterwards.
            spawned = spawn.getAsBoolean();
            return spawned;
        } finally {
            // A restored entry is appended at the end of the list. Its storedAt is unchanged, so
            // the next list() puts it back in its old position.
            if (!spawned && !inWorld.getAsBoolean()) {
                // Clean failure: the animal is not in the world, so put it back.
                animals.add(chosen);
                save(player, animals);
            }
            // An animal still in the world keeps the storage removal, so it is not duplicated.
        }
    }

    /** Saves a complete replacement set of a player's stored animals. */
    public void save(UUID player, Collection<Stored> animals) throws IOException {
        // The folder is created on demand because the first save may come before the folder
        // exists.
        Files.createDirectories(folder);
        Path file = file(player);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema", 1);
        // Ids in the new set replace their old entries. Old decodable entries missing from the set
        // are dropped, which is how a removal takes effect.
        Set<String> ids = new HashSet<>();
        for (Stored animal : animals) ids.add(animal.id());
        // Old entries that could not be decoded are copied over unchanged, so a save
        // cannot delete data the plugin could not read.
        int kept = 0;
        // The old file is read strictly, so a broken existing file makes save throw instead of
        // being replaced.
        if (Files.exists(file)) {
            ConfigurationSection old = read(file).getConfigurationSection("animals");
            if (old != null) for (String id : old.getKeys(false)) {
                if (ids.contains(id)) continue;
                ConfigurationSection entry = old.getConfigurationSection(id);
                // A non-section value is copied as it is and counted, just as list() hides it but
                // keeps it.
                if (entry == null) {
                    yaml.set("animals." + id, old.get(id));
                    kept++;
                    continue;
                }
                try {
                    decode(id, entry);
                } catch (IllegalArgumentException broken) {
                    // Copy the leaf values; nested sections come through their own deep keys.
                    for (var value : entry.getValues(true).entrySet()) {
                        if (!(value.getValue() instanceof ConfigurationSection)) {
                            yaml.set("animals." + id + "." + value.getKey(), value.getValue());
                        }
                    }
                    kept++;
                }
            }
        }
        // The file is deleted only when there are no animals and nothing was kept. Even one kept
        // broken entry keeps the file.
        if (animals.isEmpty() && kept == 0) {
            Files.deleteIfExists(file);                 // drop a fully emptied file
            return;
        }
        for (Stored animal : animals) {
            String base = "animals." + animal.id();
            yaml.set(base + ".name", animal.name());
            // The unnamed flag is written only when true, which matches decode's default of false.
            if (animal.unnamed()) yaml.set(base + ".unnamed", true);
            yaml.set(base + ".type", animal.type());
            yaml.set(base + ".stored-at", animal.storedAt());
            // The data is base64-encoded, the reverse of decode().
            yaml.set(base + ".data", Base64.getEncoder().encodeToString(animal.data()));
        }
        files.write(file, yaml);                        // atomic, never a torn file
    }

    /**
     * The animal matching a menu argument: a one-based number (the oldest stored
     * animal is 1), a name (exact, else unique prefix, case-insensitive) or the
     * {@code --id UUID} form offered by tab completion.
     */
    public static Stored find(List<Stored> animals, String query) {
        // Everything after the five-character "--id " prefix must equal an id exactly, including
        // case.
        if (query.startsWith("--id ")) return byId(animals, query.substring(5));
        try {
            // A numeric query never falls back to a name search: with 5 animals, "0", "7" and "-1"
            // all return null, and an animal whose name is all digits cannot be reached by name.
            int number = Integer.parseInt(query);
            return number >= 1 && number <= animals.size() ? animals.get(number - 1) : null;
        } catch (NumberFormatException byName) {
            String wanted = query.toLowerCase(Locale.ROOT);
            List<Stored> matches = named(animals, wanted);
            // No match or more than one match gives null. For example, Star and Stardust with the
            // query "sta" gives two prefix matches and so null, while "star" matches Star exactly
            // and wins.
            return matches.size() == 1 ? matches.getFirst() : null;
        }
    }

    /** All animals whose name matches: exact matches win over prefix matches. */
    static List<Stored> named(List<Stored> animals, String query) {
        // Matching ignores case on both sides, so callers may pass the query in any case.
        List<Stored> exact = animals.stream()
                .filter(a -> a.name().equalsIgnoreCase(query)).toList();
        if (!exact.isEmpty()) return exact;
        String prefix = query.toLowerCase(Locale.ROOT);
        return animals.stream()
                .filter(a -> a.name().toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    static Stored byId(List<Stored> animals, String id) {
        return animals.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Tab completions: one-based numbers and names, each name once, or the
     * {@code --id} forms once the typed text starts with {@code --}.
     */
    public static List<String> completions(List<Stored> animals, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        if (prefix.startsWith("--")) {
            // The choices are "--id <id>" strings filtered by the lowercased typed text.
            return animals.stream()
                    .map(a -> "--id " + a.id())
                    .filter(choice -> choice.startsWith(prefix))
                    .toList();
        }
        List<String> out = new ArrayList<>();
        // Numbers come first, in list order. With 12 animals and "1" typed, this offers 1, 10, 11
        // and 12.
        for (int i = 0; i < animals.size(); i++) {
            if (Integer.toString(i + 1).startsWith(prefix)) out.add(Integer.toString(i + 1));
        }
        for (Stored s : animals) {
            String name = s.name();
            // The contains check drops repeated names and any name equal to a number already
            // offered. Names keep their original case.
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix) && !out.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    /**
     * The stable slot allowance: the highest number {@code N} among the granted
     * permissions ending in {@code .N}, or {@code fallback} when none has one.
     */
    public static int slots(Collection<String> grantedSlotPermissions, int fallback) {
        // best starts at -1 so that a granted ".0" permission yields 0 instead of the fallback.
        int best = -1;
        for (String permission : grantedSlotPermissions) {
            // Without a dot, lastIndexOf returns -1 and the whole string is parsed. For "a.b.12"
            // and "a.b.3" the result is 12.
            int dot = permission.lastIndexOf('.');
            try {
                best = Math.max(best, Integer.parseInt(permission.substring(dot + 1)));
            } catch (NumberFormatException ignore) { /* not a slot-count permission */ }
        }
        return best >= 0 ? best : fallback;
    }
}
