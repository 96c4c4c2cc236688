/*
 * Keeps claim, trust, riding-grant and breeding data on each entity's persistent data container.
 * Revocation tokens for owner and player pairs are held in memory and backed by revocations.yml.
 * loadRevocations must run before revokeAll, because it sets the file path that revokeAll writes
 * to. setRidingGrant copies the pair's current token onto the animal; revokeAll replaces that
 * token, so trusted() then drops every listed player whose copy no longer matches. allowed()
 * combines owner, bypass permission, the trust switch and that filtered list, while the pets
 * switch lets owner() fall back to the pet plugin's owner key.
 */
package at.pelnolin.vystormpaddock;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Who owns an animal, who may use it.
 *
 * <p>Owner, trust list, riding grants and pedigree are stored in the
 * entities' persistent data containers.</p>
 */
public final class Claims {

    private final NamespacedKey owner;
    private final NamespacedKey ownerName;
    private final NamespacedKey trusted;
    private final NamespacedKey sire;

    private final NamespacedKey dam;

    /**
     * Integer generation count, read with a default of 0 when absent.
     */
    private final NamespacedKey generation;

    /**
     * Holds the comma-separated rider UUIDs written by format and read by parse; claim and release
     * both clear it.
     */
    private final NamespacedKey rideOnly;

    /**
     * Current grant token per owner and player pair. A grant whose stored
     * token differs from this one was revoked.
     */
    private final Map<String, String> revoked = new HashMap<>();

    /**
     * Revocation state must never fail open. If the file cannot be read,
     * trusted access is suspended and revocations cannot be changed.
     */
    private boolean revocationsReadable = true;

    /**
     * Set by loadRevocations and null until then.
     */
    private java.nio.file.Path revocationsFile;

    void loadRevocations(Plugin plugin) {
        // The path is stored before the existence check so revokeAll can create the file even when
        // none existed at load.
        revocationsFile = plugin.getDataFolder().toPath().resolve("revocations.yml");
        // A missing file leaves the map empty and revocations readable, so the first revokeAll
        // creates the file.
        if (java.nio.file.Files.notExists(revocationsFile)) return;
        try {
            var yaml = new YamlConfiguration();
            yaml.load(revocationsFile.toFile());
            for (String key : yaml.getKeys(false)) {
                // Every top-level value must be a string token; anything else throws into the
                // catch below and suspends trusted access.
                if (!yaml.isString(key)) {
                    throw new IllegalArgumentException(key);
                }
                revoked.put(key, yaml.getString(key));
            }
        } catch (Exception failure) {
            revocationsReadable = false;
            plugin.getLogger().severe(
                    "Cannot read revocations.yml. Trusted access suspended: " + failure);
        }
    }

    void revokeAll(UUID ownerId, UUID player) throws java.io.IOException {
        if (!revocationsReadable) {
            throw new java.io.IOException("Repair revocations.yml before changing access");
        }
        // Key format shared with setRidingGrant and trusted(): owner UUID, underscore, player
        // UUID.
        String pair = ownerId + "_" + player;
        // A fresh random token invalidates every grant stamped with the previous one, since
        // trusted() only compares for equality.
        String token = UUID.randomUUID().toString();
        var yaml = new YamlConfiguration();
        // The file is rebuilt from the whole map plus the new pair, so each save holds every known
        // pair.
        revoked.forEach(yaml::set);
        yaml.set(pair, token);
        java.nio.file.Files.createDirectories(revocationsFile.getParent());
        var temp = java.nio.file.Files.createTempFile(
                revocationsFile.getParent(), "revocations-", ".tmp");
        try {
            // Writing a temp file in the same folder and moving it over the target means the real
            // file is replaced whole or not at all.
            yaml.save(temp.toFile());
            java.nio.file.Files.move(temp, revocationsFile,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Memory changes only after the move succeeded; if the save or the move throws, the
            // old token stays in force in both places.
            revoked.put(pair, token);
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // a failure.
            java.nio.file.Files.deleteIfExists(temp);
        }
    }

    private NamespacedKey grantKey(UUID id) {
        // Per-player key in the plugin's namespace, grant_ followed by the player UUID, holding
        // the token copied at grant time; it is unrelated to the generation key.
        return new NamespacedKey(trusted.getNamespace(), "grant_" + id);
    }

    void setRidingGrant(Entity animal, UUID id, boolean add) {
        var data = animal.getPersistentDataContainer();
        Set<UUID> riders = parse(data.get(rideOnly, PersistentDataType.STRING));
        if (add) {
            riders.add(id);
            // Copies the pair's current token, if any; when the pair was never revoked there is
            // nothing to stamp.
            String token = revoked.get(owner(animal) + "_" + id);
            if (token != null) {
                data.set(grantKey(id), PersistentDataType.STRING, token);
            }
        } else {
            riders.remove(id);
            // Dropping the stamp means a later revocation check finds no matching token for this
            // player.
            data.remove(grantKey(id));
        }
        data.set(rideOnly, PersistentDataType.STRING, format(riders));
    }

    boolean ridingOnly(Entity animal, Player player) {
        // Owners and bypass holders are never limited to riding, whatever the stored list says.
        return !player.getUniqueId().equals(owner(animal))
                && !player.hasPermission("vystormpaddock.bypass")
                && ridingOnly(animal, player.getUniqueId());
    }

    boolean ridingOnly(Entity animal, UUID id) {
        return parse(animal.getPersistentDataContainer().get(rideOnly, PersistentDataType.STRING))
                .contains(id);
    }

    /** Keys the pet plugin stores on its pets. */
    static final NamespacedKey PET_ID =
            NamespacedKey.fromString("vystormpets:pet_id");
    static final NamespacedKey PET_OWNER =
            NamespacedKey.fromString("vystormpets:pet_owner");

    /** Mount types, matched by entity type name. */
    static boolean petsType(Entity animal) {
        // Matched by name rather than by constant, so a type name the running server lacks simply
        // falls to false.
        return switch (animal.getType().name()) {
            case "HORSE", "DONKEY", "LLAMA", "CAMEL" -> true;
            default -> false;
        };
    }

    public Claims(Plugin plugin) {
        owner = new NamespacedKey(plugin, "owner");
        ownerName = new NamespacedKey(plugin, "owner_name");
        rideOnly = new NamespacedKey(plugin, "riding_only");
        trusted = new NamespacedKey(plugin, "trusted");
        sire = new NamespacedKey(plugin, "sire");
        dam = new NamespacedKey(plugin, "dam");
        generation = new NamespacedKey(plugin, "generation");
    }

    /** Whether the entity is tagged as a pet by the pet plugin. */
    public static boolean pet(Entity entity) {
        return entity.getPersistentDataContainer().has(PET_ID, PersistentDataType.STRING);
    }

    /** Current state of the trust and pets switches. */
    private volatile boolean trustOn = true;
    private volatile boolean petsOn = true;

    /**
     * Both flags are volatile, so values set here are seen by other threads reading owner() and
     * allowed().
     */
    void switches(boolean trust, boolean pets) {
        trustOn = trust;
        petsOn = pets;
    }

    /**
     * The owner from this plugin's own key. When that is missing and the pets
     * switch is on, the pet plugin's owner key is used instead.
     */
    public UUID owner(Entity entity) {
        String raw = entity.getPersistentDataContainer()
                .get(owner, PersistentDataType.STRING);
        // The fallback applies only when this plugin's own key is absent; an own key always wins,
        // even if the pet key names someone else.
        if (raw == null && petsOn) {
            raw = entity.getPersistentDataContainer()
                    .get(PET_OWNER, PersistentDataType.STRING);
        }
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException broken) {
            return null;  // a mangled claim counts as unclaimed
        }
    }

    /** The name stored at claim time, else the last known name, else "?". */
    public String ownerName(Entity entity) {
        String name = entity.getPersistentDataContainer()
                .get(ownerName, PersistentDataType.STRING);
        if (name == null) {
            UUID id = owner(entity);
            // getOfflinePlayer may yield a player with no known name, which ends as "?" below.
            name = id == null ? null : Bukkit.getOfflinePlayer(id).getName();
        }
        return name == null ? "?" : name;
    }

    public boolean claimed(Entity entity) {
        return owner(entity) != null;
    }

    public void claim(Entity entity, Player player) {
        var data = entity.getPersistentDataContainer();
        // Overwrites any previous owner without checking; callers decide whether claiming is
        // allowed.
        data.set(owner, PersistentDataType.STRING, player.getUniqueId().toString());
        data.set(ownerName, PersistentDataType.STRING, player.getName());
        // A new owner starts without the previous owner's trust and riding grants.
        data.remove(trusted);
        data.remove(rideOnly);
    }

    /** Clears the owner and all grants. */
    public void release(Entity entity) {
        var data = entity.getPersistentDataContainer();
        data.remove(owner);
        data.remove(ownerName);
        data.remove(trusted);
        data.remove(rideOnly);
    }

    public Set<UUID> trusted(Entity entity) {
        var data = entity.getPersistentDataContainer();
        Set<UUID> ids = parse(data.get(trusted, PersistentDataType.STRING));
        // With unreadable revocations every trusted player is dropped, so allowed() passes only
        // the owner and bypass holders.
        if (!revocationsReadable) ids.clear();
        if (!revoked.isEmpty()) {
            UUID ownerId = owner(entity);
            // A player is dropped when the pair has a token and the animal's stamp is missing or
            // different; pairs never revoked keep access. Example: revokeAll sets token T2 while
            // the animal still holds T1 for that player, so the player is removed.
            ids.removeIf(id -> {
                String token = revoked.get(ownerId + "_" + id);
                return token != null && !token.equals(
                        data.get(grantKey(id), PersistentDataType.STRING));
            });
        }
        // parse builds a new set on every call, so callers may change the result without touching
        // stored data.
        return ids;
    }

    public void trusted(Entity entity, Set<UUID> players) {
        // An empty set removes the key instead of storing an empty string; parse reads both as
        // empty.
        if (players.isEmpty()) {
            entity.getPersistentDataContainer().remove(trusted);
        } else {
            entity.getPersistentDataContainer().set(trusted,
                    PersistentDataType.STRING, format(players));
        }
    }

    public boolean allowed(Entity entity, Player player) {
        UUID id = owner(entity);
        // Unclaimed animals are open to everyone.
        if (id == null || id.equals(player.getUniqueId())) return true;
        if (player.hasPermission("vystormpaddock.bypass")) return true;
        // With trust switched off, only the owner and bypass holders pass.
        return trustOn && trusted(entity).contains(player.getUniqueId());
    }

    /** Tolerant by design: one mangled identity is skipped, not fatal. */
    static Set<UUID> parse(String raw) {
        Set<UUID> out = new LinkedHashSet<>();
        // Null and blank input both give an empty, changeable set.
        if (raw == null || raw.isBlank()) return out;
        // Parts are trimmed, so spaces after commas are accepted; a part that is not a UUID is
        // skipped and the rest still load.
        for (String part : raw.split(",")) {
            try {
                out.add(UUID.fromString(part.trim()));
            } catch (IllegalArgumentException ignore) {
            }
        }
        return out;
    }

    static String format(Set<UUID> players) {
        StringBuilder out = new StringBuilder();
        for (UUID id : players) {
            // Comma-joined without spaces, in the set's iteration order, so parse reads it back
            // unchanged.
            if (!out.isEmpty()) out.append(',');
            out.append(id);
        }
        return out.toString();
    }

    /** Records the parents' names; the child is one generation past the parent. */
    public void pedigree(Entity child, String sireName, String damName, int parentGeneration) {
        var data = child.getPersistentDataContainer();
        data.set(sire, PersistentDataType.STRING, sireName);
        data.set(dam, PersistentDataType.STRING, damName);
        // Example: parents at generation 2 give a child at generation 3, and a caller passing 0
        // for unrecorded parents yields 1.
        data.set(generation, PersistentDataType.INTEGER, parentGeneration + 1);
    }

    /** The parents' names as written, or null if either is missing. */
    public String[] parents(Entity entity) {
        var data = entity.getPersistentDataContainer();
        String sireValue = data.get(sire, PersistentDataType.STRING);
        String damValue = data.get(dam, PersistentDataType.STRING);
        // Only a complete pair is returned, sire first, then dam.
        return sireValue == null || damValue == null
                ? null : new String[]{sireValue, damValue};
    }

    public int generation(Entity entity) {
        return entity.getPersistentDataContainer().getOrDefault(
                generation, PersistentDataType.INTEGER, 0);
    }
}
