/*
 * Lists each switchable subsystem with its config path and default, and turns a configuration into
 * a set of disabled features that callers only ever see as copies. Switches.read checks every
 * feature against the section, using the default when a key is absent or the section is null. on()
 * then applies the rule that turning CLAIMS off turns everything else off too.
 */
package at.pelnolin.vystormpaddock;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The switchable subsystems and their config paths.
 *
 * CLAIMS is special: every other subsystem counts as off while it is off.
 */
enum Feature {
    CLAIMS("claims.enabled", true),
    AUTO_CLAIM("auto-claim-on-tame", true),
    ENVIRONMENT("protect-from-environment", false),
    TRUST("trust.enabled", true),

    STABLE("stable.enabled", true),
    STABLE_MENU("stable-menu.enabled", true),
    REST("stable-rest.enabled", true),
    MOUNT_ON_SUMMON("mount-on-summon", true),
    INFO("info.enabled", true),
    DEATH_NOTICES("death-notices.enabled", true),
    CALL("call.enabled", true),
    CALL_ACROSS_WORLDS("call-across-worlds", false),
    RENAME("rename.enabled", true),
    BREEDING("breeding-records.enabled", true),
    CLAIM_FOALS("claim-foals", true),
    PETS("pets-protection.enabled", true),
    HERD("herd-book.enabled", true),

    RACES("races.enabled", true),
    COURSES("races.course-editor.enabled", true),
    RECORD_ANNOUNCEMENTS("races.announce-records", true),
    CHECKPOINTS("races.show-checkpoints", true),
    BETTING("betting.enabled", true),
    BET_LOG("betting.log", true),

    TRAINING("training.enabled", true),
    TRADE("trade.enabled", true),
    RANKINGS("rankings.enabled", true),
    TUTORIAL("tutorial.enabled", true);

    final String path;
    final boolean defaultOn;

    Feature(String path, boolean defaultOn) {
        this.path = path;
        this.defaultOn = defaultOn;
    }

    /** Message key describing this switch. */
    String description() {
        // Example: AUTO_CLAIM becomes switches.auto-claim; label() builds the same suffix under
        // switch-names.
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Message key naming this switch. */
    String label() {
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Which features a configuration turns off. */
    static final class Switches {
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection config) {
            var switches = new Switches();
            for (Feature feature : values()) {
                // A null section means pure defaults, which without() relies on.
                boolean on = config == null
                        ? feature.defaultOn
                        : config.getBoolean(feature.path, feature.defaultOn);
                if (!on) switches.off.add(feature);
            }
            return switches;
        }

        /** Defaults with the given features turned off. */
        static Switches without(Feature... off) {
            var switches = read(null);
            // Added on top of the defaults, so features whose default is off stay off.
            switches.off.addAll(List.of(off));
            return switches;
        }

        boolean on(Feature feature) {
            // Example: with CLAIMS off, on(TRUST) is false even if TRUST was never turned off, and
            // on(CLAIMS) fails the first test.
            return !off.contains(feature)
                    && (feature == CLAIMS || !off.contains(CLAIMS));
        }

        /** The disabled features, as a copy. */
        Set<Feature> off() {
            // Returns a fresh EnumSet either way, so callers cannot alter this Switches.
            return off.isEmpty()
                    ? EnumSet.noneOf(Feature.class)
                    : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            // Equality rests only on the disabled set, so two configs that turn off the same
            // features compare equal.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}
