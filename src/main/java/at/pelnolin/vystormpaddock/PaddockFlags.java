/*
 * Defines the plugin's area flags as Key values, each turned into a Core flag id by id(). create()
 * returns Registered when Core's flag support is available; otherwise it returns NONE, whose
 * default methods allow every action. Registered registers one Core flag per key and forwards each
 * check to it.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Optional area flags registered with Core; without them every check passes. */
interface PaddockFlags {
    enum Key {
        ANIMAL_PROTECTION, ENVIRONMENT_PROTECTION, AUTO_CLAIM, CLAIM_FOALS,
        STABLE_STORE, STABLE_SUMMON, CALL_ANIMAL, HORSE_RACES,
        HORSE_TRAINING, RACE_BETTING;

        String id() {
            // For example, HORSE_RACES becomes "horse-races".
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /**
     * Uses only the interface defaults, so every check passes.
     */
    PaddockFlags NONE = new PaddockFlags() {};

    default boolean allowed(Key key, Location location) {
        return true;
    }

    default boolean allowed(Key key, Player player, Location location) {
        return true;
    }

    default boolean allowedOrTell(Key key, Player player, Location location) {
        return true;
    }

    static PaddockFlags create(boolean available, Plugin plugin, API core, Lang lang) {
        return available ? new Registered(plugin, core, lang) : NONE;
    }

    final class Registered implements PaddockFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        private Registered(Plugin plugin, API core, Lang lang) {
            AreaFlags registry = core.area().flags();
            for (Key key : Key.values()) {
                // Environment protection and foal claiming are registered as world flags checked
                // by location only; every other key is a player flag.
                var kind = switch (key) {
                    case ENVIRONMENT_PROTECTION, CLAIM_FOALS -> AreaFlag.Kind.WORLD;
                    default -> AreaFlag.Kind.PLAYER;
                };
                // Lang references come from the id, such as "area-flag.horse-races" and
                // "area-flag.horse-races-desc".
                String label = "area-flag." + key.id();
                // Every Key is registered here, so flags.get never returns null in the checks
                // below.
                flags.put(key, registry.register(plugin, key.id(), kind,
                        lang.ref(label), lang.ref(label + "-desc")));
            }
        }

        @Override
        public boolean allowed(Key key, Location location) {
            return flags.get(key).allowed(location);
        }

        @Override
        public boolean allowed(Key key, Player player, Location location) {
            return flags.get(key).allowed(player, location);
        }

        @Override
        public boolean allowedOrTell(Key key, Player player, Location location) {
            return flags.get(key).allowedOrTell(player, location);
        }
    }
}
