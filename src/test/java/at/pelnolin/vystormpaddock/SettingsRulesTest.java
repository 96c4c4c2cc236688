/*
 * Checks the rules behind settings, mostly as pure calls without a server. It covers which feature
 * switches a config turns off, how YAML errors are located and phrased, how races.yml keeps its
 * last good courses when a reload fails, and how flags behave without core flags. One test boots a
 * full server through ServerRun and reloads it from the console to see how per-world training
 * rules fall back to disabled-worlds. The tests share only the JUnit temporary folder, which the
 * default per-method lifecycle makes fresh for each test.
 */
package at.pelnolin.vystormpaddock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules behind reload, config load, the settings editor and area flags. */
class SettingsRulesTest {
    /**
     * Fresh empty folder for each test, so config.yml and races.yml start out missing and the
     * no-file cases can be tested first.
     */
    @TempDir Path dir;

    @Test
    void switchesUseDefaultsAndClaimsOffTurnsEverythingOff() {
        // A null config gives the defaults: environment protection and call-across-worlds off, all
        // other features on. without() with no arguments must equal exactly that.
        Feature.Switches defaults = Feature.Switches.read(null);
        assertEquals(EnumSet.of(Feature.ENVIRONMENT, Feature.CALL_ACROSS_WORLDS), defaults.off());
        assertEquals(defaults, Feature.Switches.without());

        YamlConfiguration config = new YamlConfiguration();
        // Setting claims.enabled to false wins over protect-from-environment: true. off() still
        // lists only CLAIMS and CALL_ACROSS_WORLDS, yet on() reports ENVIRONMENT and TRUST off
        // too, so on() derives the features that depend on claims instead of storing them in the
        // off set.
        config.set("claims.enabled", false);
        config.set("protect-from-environment", true);
        Feature.Switches noClaims = Feature.Switches.read(config);
        assertFalse(noClaims.on(Feature.CLAIMS));
        assertFalse(noClaims.on(Feature.ENVIRONMENT));
        assertFalse(noClaims.on(Feature.TRUST));
        assertEquals(EnumSet.of(Feature.CLAIMS, Feature.CALL_ACROSS_WORLDS), noClaims.off());

        // the broken-first-start switches of PaddockPlugin.load(): claims alone
        Feature.Switches claimsOnly = Feature.Switches.without(
                EnumSet.complementOf(EnumSet.of(Feature.CLAIMS)).toArray(new Feature[0]));
        // Passing every feature except CLAIMS to without() leaves CLAIMS as the only feature on;
        // the feature name is the failure message.
        for (Feature feature : Feature.values())
            assertEquals(feature == Feature.CLAIMS, claimsOnly.on(feature), feature.name());

        // Adding TRADE to the set returned by off() changes neither the switches nor their
        // equality, so callers may not switch a feature off this way. With a null first argument,
        // enabled() reports TRADE as on.
        noClaims.off().add(Feature.TRADE);
        assertTrue(PaddockPlugin.enabled(null, Feature.TRADE));
        assertFalse(noClaims.off().contains(Feature.TRADE));
        assertNotEquals(defaults, noClaims);
        // Message keys come from the lower-case, hyphenated enum name, under switch-names. for
        // labels and switches. for descriptions.
        assertEquals("switch-names.call-across-worlds", Feature.CALL_ACROSS_WORLDS.label());
        assertEquals("switches.auto-claim", Feature.AUTO_CLAIM.description());
    }

    @Test
    void yamlCheckNamesWhereAFileBreaks() throws IOException {
        File file = dir.resolve("config.yml").toFile();
        // problem() gives null for a file that does not exist, for a null file and for a folder;
        // only a readable file with bad YAML yields text.
        assertNull(YamlCheck.problem(file));
        assertNull(YamlCheck.problem(null));
        Files.writeString(file.toPath(), "a: 1\nb: [2\n");
        assertEquals("line 3, column 1: expected ',' or ']', but got <stream end>", YamlCheck.problem(file));
        Files.writeString(file.toPath(), "a: 1\nb:\n  c: 2\n");
        assertNull(YamlCheck.problem(file));
        assertTrue(YamlCheck.problem(dir.toFile()) == null, "a folder is not a file");

        assertEquals("invalid YAML", YamlCheck.describe(null));
        assertEquals("invalid YAML", YamlCheck.describe("  "));
        assertEquals("something odd", YamlCheck.describe("something odd\n  detail"));
        assertEquals("line 4, column 2: found a tab", YamlCheck.describe(
                "while scanning\n in 'reader', line 1, column 1:\n    x\n    ^\nfound a tab\n in 'reader', line 4, column 2:\n    ^"));
    }

    @Test
    void racesLoadKeepsTheLastGoodCoursesAndNamesTheFault() throws IOException {
        // A missing races.yml loads as no courses without an error. After the two-point oval is
        // written, lookup by OVAL finds oval, so course names ignore case.
        Path file = dir.resolve("races.yml");
        Races races = new Races(file, null);
        races.load();
        assertTrue(races.courses().isEmpty());
        Files.writeString(file, "courses:\n  oval:\n    world: world\n    points: ['0 64 0', '9 64 0']\n");
        races.load();
        assertTrue(races.get("OVAL").ready());

        // Each row pairs a broken file with the text the problem must contain: a bad point by its
        // indexed path, a bad course field by the course path, a wrong top-level type by its key,
        // and unparsable YAML by line and column.
        for (String[] broken : new String[][] {
                {"courses:\n  oval:\n    points: ['0 64 0', 'x']\n", "courses.oval.points[1]"},
                {"courses:\n  oval:\n    radius: wide\n    points: []\n", "courses.oval"},
                {"courses: 3\n", "courses"},
                {"courses:\n  oval: [\n", "line 3, column 1"}}) {
            Files.writeString(file, broken[0]);
            // A failed load throws and marks the races broken, but it keeps the last good oval
            // with both its points instead of clearing the courses.
            assertThrows(IOException.class, races::load);
            assertTrue(races.broken());
            assertTrue(races.problem().contains(broken[1]), races.problem());
            assertEquals(2, races.get("oval").points().size());
        }
        // Deleting the file and loading again clears both the broken mark and the problem, because
        // a missing file counts as a valid empty load.
        Files.delete(file);
        races.load();
        assertFalse(races.broken());
        assertNull(races.problem());
    }

    @Test
    void worldRulesFallBackToDisabledWorldsUnlessSet() throws IOException {
        // The test reaches the full plugin through the bootstrap the plugin manager holds, then
        // for each row edits config.yml text in place and reloads it from the console.
        try (ServerRun run = new ServerRun()) {
            PaddockPlugin plugin = (PaddockPlugin) ((PaddockBootstrap) Bukkit.getPluginManager()
                    .getPlugin("VystormPaddock")).fullPlugin();
            Path config = run.data("config.yml");
            String base = Files.readString(config);
            // Each row gives the replacement text, then whether world and world_nether are
            // training worlds. Without training-disabled-worlds, disabled-worlds decides and
            // ignores case (World_Nether). A list value replaces it entirely, so an empty list
            // enables both worlds and WORLD blocks world. The bare string nether is not a list, so
            // disabled-worlds [world] still decides.
            String[][] cases = {
                    {"\ndisabled-worlds: [World_Nether]\n", "true", "false"},
                    {"\ndisabled-worlds: [world_nether]\ntraining-disabled-worlds: []\n", "true", "true"},
                    {"\ndisabled-worlds: [world_nether]\ntraining-disabled-worlds: [WORLD]\n", "false", "true"},
                    {"\ndisabled-worlds: [world]\ntraining-disabled-worlds: nether\n", "false", "true"}};
            for (String[] rule : cases) {
                // The replace only works while the default config holds the exact line
                // "disabled-worlds: []"; if that line changes, the file stays as it was and every
                // row would test the defaults.
                Files.writeString(config, base.replace("\ndisabled-worlds: []\n", rule[0]));
                run.run("console: /paddock reload");
                assertEquals(Boolean.parseBoolean(rule[1]), plugin.trainingWorld(Bukkit.getWorld("world")), rule[0]);
                assertEquals(Boolean.parseBoolean(rule[2]), plugin.trainingWorld(Bukkit.getWorld("world_nether")), rule[0]);
            }
        }
    }

    @Test
    void withoutCoreFlagsEveryActionIsAllowed() {
        // Without core flags, create() returns the shared NONE instance. It allows every key, and
        // allowedOrTell returns true even when given nulls.
        assertTrue(PaddockFlags.create(false, null, null, null) == PaddockFlags.NONE);
        for (PaddockFlags.Key key : PaddockFlags.Key.values()) {
            assertTrue(PaddockFlags.NONE.allowed(key, null));
            assertTrue(PaddockFlags.NONE.allowedOrTell(key, null, null));
        }
        // Flag ids are the lower-case, hyphenated key names.
        assertEquals("environment-protection", PaddockFlags.Key.ENVIRONMENT_PROTECTION.id());
    }
}
