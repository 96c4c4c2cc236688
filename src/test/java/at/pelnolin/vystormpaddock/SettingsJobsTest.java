/*
 * Drives reload, config switches, the settings editor, area flags, the tutorial entry, startup
 * checks, shutdown and Lite mode through ServerRun's console. Each test changes config.yml or
 * races.yml by plain text edits, then reloads or restarts and checks the printed lines. edit and
 * append rewrite a whole file, while resource and jar read the same resource name from the running
 * plugin and from the test classpath, so the two can be compared.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reload, config switches, settings editor, area flags, tutorial, bootstrap, shutdown and Lite mode. */
class SettingsJobsTest {
    /**
     * Replaces every occurrence; if from is absent, the file is written back unchanged.
     */
    static void edit(Path file, String from, String to) throws IOException {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    static void append(Path file, String text) throws IOException {
        Files.writeString(file, Files.readString(file) + text);
    }

    /**
     * bob may not reload; alice's reload makes stable-slots 5 visible through the placeholder.
     */
    @Test
    void reloadReportsBrokenFilesAndKeepsTheLastGoodSettings() throws IOException {
        try (ServerRun run = new ServerRun()) {
            Path config = run.data("config.yml");
            run.run("join alice op", "join bob", "alice: /paddock course create oval", "tp alice 20 64 0",
                    "alice: /paddock course point oval");
            edit(config, "stable-slots: 3", "stable-slots: 5");
            run.expect("bob: /paddock reload\nalice: /paddock reload\nplaceholder alice slots=%paddock_stable_slots%",
                    "[bob] You do not have permission.", "[alice] VystormPaddock reloaded.", "slots=5");
            String good = Files.readString(config);
            // split drops the trailing empty string, so this is the line count of a file ending in
            // a newline. The unclosed list appended next becomes line lines + 1, and the parser
            // reports the line after it, at column 1.
            int lines = good.split("\n").length;
            append(config, "stable-slots: [7\n");
            // races.yml is broken too, but this reload checks only the config error and the last
            // good slots=5.
            Files.writeString(run.data("races.yml"), "courses:\n  oval:\n    world: world\n    points: [\"1 64 2\", \"x\"]\n");
            run.expect("alice: /paddock reload\nplaceholder alice slots=%paddock_stable_slots%",
                    "[alice] config.yml has an error at line " + (lines + 2) + ", column 1: expected ',' or ']'",
                    "slots=5");
            // With config.yml restored, the races error is reported by its path
            // courses.oval.points[1], and oval stays as it was.
            Files.writeString(config, good);
            run.expect("alice: /paddock reload\nalice: /paddock race oval",
                    "[alice] races.yml has an error at courses.oval.points[1]. Nothing was changed", "[alice] oval");
        }
    }

    /**
     * When betting is switched off, carol's stake on bob is returned and her balance is back to
     * 100. Tab completion stops offering bet, and the command becomes unknown.
     */
    @Test
    void switchesShowOrHideCommandsAndBettingOffRefundsOpenBooks() {
        try (ServerRun run = new ServerRun()) {
            run.expect("""
                    join bob op
                    join carol
                    tab carol /paddock b
                    bob: /paddock course create oval
                    tp bob 20 64 0
                    bob: /paddock course point oval
                    tp bob 1 64 0
                    spawn horse 1 64 0
                    tame bob #1
                    mount bob #1
                    bob: /paddock race join oval
                    money carol 100
                    carol: /paddock bet bob beat 25
                    settings VystormPaddock betting.enabled false
                    balance carol
                    tab carol /paddock b
                    carol: /paddock bet""",
                    "[carol tab] bet", "[bob] Ready for oval", "[carol] You bet $25.00 that bob",
                    "[carol] Your stake of $25.00 on bob (oval) was returned: $25.00.", "carol: $100.00",
                    "[carol tab] (none)", "[carol] Unknown subcommand.");
        }
    }

    /**
     * A config that fails at restart leaves only claim protection. bob cannot ride alice's horse
     * or hurt it, and it stays at 20/20 even after fall damage. /paddock offers only claim,
     * release and reload, and bob's taming claims nothing.
     */
    @Test
    void brokenConfigAtFirstStartLeavesOnlyClaimProtection() throws IOException {
        try (ServerRun run = new ServerRun()) {
            run.run("join alice op", "join bob", "spawn horse 2 64 0", "tame alice #1");
            append(run.data("config.yml"), "reach: [6\n");
            List<String> printed = run.expect("""
                    restart
                    mount bob #1
                    hit bob #1
                    hurt #1 FALL
                    entity #1
                    look alice #1
                    alice: /paddock info
                    tab alice /paddock\s
                    spawn horse 5 64 0
                    tame bob #2""",
                    "features are inactive until repair", "[bob actionbar] This animal belongs to alice.",
                    "health: 20/20", "[alice] Unknown subcommand. Try /paddock <claim|release|reload>",
                    "[alice tab] claim, release, reload");
            ServerRun.none(printed, "passengers: bob");
            ServerRun.none(printed, "[bob] You claimed");
        }
    }

    /**
     * Each setting prints its key, its label and its value. A value that is not a boolean is
     * refused, false is written into config.yml, and the rename subcommand disappears.
     */
    @Test
    void settingsEditorListsLabelsAndWritesConfig() {
        try (ServerRun run = new ServerRun()) {
            List<String> printed = run.expect("settings VystormPaddock",
                    "call-disabled-worlds (Call: disabled worlds): (not set)",
                    "training-disabled-worlds (Training: disabled worlds)", "claims.enabled (Claims): true",
                    "protect-from-environment (Environment protection): false", "tutorial.enabled (Tutorial): true");
            // One line per Feature value plus two more.
            assertEquals(2 + Feature.values().length, printed.size());
            run.expect("""
                    join alice op
                    settings VystormPaddock rename.enabled maybe
                    settings VystormPaddock rename.enabled false
                    alice: /paddock rename Blaze""",
                    "! rename.enabled takes true or false", "[settings] rename.enabled = false",
                    "[alice] Unknown subcommand.");
            // The default of true means this passes only if the file holds false.
            assertFalse(YamlConfiguration.loadConfiguration(run.data("config.yml").toFile())
                    .getBoolean("rename.enabled", true));
        }
    }

    /**
     * Each PaddockFlags.Key is denied in world_nether and echoed with its label, and an unknown
     * flag is refused. In world, denying animal-protection lets bob ride alice's horse, and
     * denying stable-store blocks storing with the core's message until it is allowed again.
     */
    @Test
    void areaFlagsAreRegisteredAndDenyWithTheCoreMessage() {
        try (ServerRun run = new ServerRun()) {
            StringBuilder lines = new StringBuilder();
            for (PaddockFlags.Key key : PaddockFlags.Key.values())
                lines.append("flag world_nether ").append(key.id()).append(" deny\n");
            run.expect(lines + "flag world no-such deny",
                    "(Animal protection)", "(Environment protection)", "(Claim on taming)", "(Claim foals)",
                    "(Stable: store)", "(Stable: summon)", "(Call animals)", "(Horse races)", "(Horse training)",
                    "(Race betting)", "! unknown flag no-such");
            run.expect("""
                    join alice op
                    join bob
                    spawn horse 2 64 0
                    tame alice #1
                    flag world animal-protection deny
                    mount bob #1
                    entity #1
                    dismount bob
                    flag world stable-store deny
                    look alice #1
                    alice: /paddock store
                    flag world stable-store allow
                    alice: /paddock store""",
                    "passengers: bob", "[alice] [core] Stable: store: not allowed here.",
                    "[alice] Horse is now in your stable (1/3).");
        }
    }

    @Test
    void updateCheckIsSkippedAndTheTutorialEntryFollowsItsSwitch() {
        try (ServerRun run = new ServerRun("--no-panels")) {
            run.run("join alice op");
            // The skipped update check is reported exactly once.
            assertEquals(1, run.out.stream().filter(l -> l.contains("Update check for VystormPaddock skipped")).count());
            run.expect("menu alice", "(button tutorial) VystormPaddock tutorial");
            ServerRun.none(run.expect("settings VystormPaddock tutorial.enabled false\nmenu alice", "Main menu"),
                    "(button tutorial)");
            run.expect("settings VystormPaddock tutorial.enabled true\nmenu alice", "(button tutorial)");
        }
    }

    /**
     * Reads the resource the running plugin serves, for comparison with jar, which reads the same
     * name from the test classpath.
     */
    static String resource(String name) throws IOException {
        try (InputStream in = Bukkit.getPluginManager().getPlugin("VystormPaddock").getResource(name)) {
            return new String(in.readAllBytes());
        }
    }

    static String jar(String name) throws IOException {
        try (InputStream in = SettingsJobsTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * A core below the required version disables the plugin, leaving /paddock unknown. In that
     * case, and with --no-economy, the plugin serves the races-only setup, while a normal start
     * serves the full setup.yml and config.yml.
     */
    @Test
    void bootstrapRefusesAnOldCoreAndServesTheSetupForTheEconomy() throws IOException {
        try (ServerRun run = new ServerRun("--core-version", "0.83.0")) {
            assertTrue(run.out.contains("[SEVERE] Vystorm Core 0.84.0 or newer is required; please update Core first."));
            assertTrue(run.out.contains("[INFO] Disabling VystormPaddock v1.0.0"));
            run.expect("join alice op\nalice: /paddock reload", "[alice] Unknown command.");
            assertEquals(jar("setup-races-only.yml"), resource("setup.yml"));
        }
        try (ServerRun run = new ServerRun("--no-economy")) {
            assertEquals(jar("setup-races-only.yml"), resource("setup.yml"));
        }
        try (ServerRun run = new ServerRun()) {
            assertEquals(jar("setup.yml"), resource("setup.yml"));
            assertEquals(jar("config.yml"), resource("config.yml"));
        }
    }

    /**
     * Opens a ride training for alice with a 4-block goal, a race for bob with carol's bet on it,
     * and bob's stable panel, then restarts the server.
     */
    @Test
    void shutdownRefundsBooksFlushesTheHerdBookAndEndsSessions() throws IOException {
        try (ServerRun run = new ServerRun()) {
            edit(run.data("config.yml"), "ride-metres: 300", "ride-metres: 4");
            run.expect("""
                    console: /paddock reload
                    join alice op
                    join bob op
                    join carol
                    money carol 100
                    spawn horse 0 64 0
                    tame alice #1
                    mount alice #1
                    alice: /paddock train ride
                    walk alice 2 64 0 4
                    tp bob 30 64 0
                    bob: /paddock course create oval
                    tp bob 60 64 0
                    bob: /paddock course point oval
                    tp bob 30 64 0
                    spawn horse 30 64 0
                    tame bob #2
                    mount bob #2
                    bob: /paddock race join oval
                    carol: /paddock bet bob miss 25
                    bob: /paddock stable""",
                    "[alice] Ride training started: ride 4 blocks", "[carol] You bet $25.00", "[bob panel] Stable");
            List<String> printed = run.expect("restart",
                    "Disabling VystormPaddock", "[carol] Your stake of $25.00 on bob (oval) was returned");
            // alice's 2-block walk is below the 4-block move that Herd writes at once, so x 2.0 in
            // her herd file shows the book was flushed at shutdown.
            assertEquals(2.0, YamlConfiguration.loadConfiguration(run.data("herd/"
                    + Bukkit.getOfflinePlayerIfCached("alice").getUniqueId() + ".yml").toFile()).getDouble(
                    "animals." + Bukkit.getPlayerExact("alice").getVehicle().getUniqueId() + ".x"), 0.001);
            // After the restart carol has her 100 back, bob's panel is closed and no race takes
            // bets. A 10-block walk brings no Level up, so the training session ended.
            printed = run.expect("balance carol\npanel bob\ncarol: /paddock bet\nwalk alice 12 64 0 20",
                    "carol: $100.00", "[bob panel] closed", "[carol] No race is open for bets.");
            ServerRun.none(printed, "Level up");
        }
    }

    /**
     * With --no-core the plugin runs in Lite mode, which is told to the op alice but not to bob.
     * Taming claims for carol but not for dave, who lacks vystormpaddock.use. bob is refused five
     * times: for mount, hit, leash, interact and open. The horse keeps 20/20, bob never rides or
     * leashes it, and carol can mount her own animal.
     */
    @Test
    void liteModeClaimsOnTamingAndRefusesOtherPlayers() {
        try (ServerRun run = new ServerRun("--no-core")) {
            List<String> printed = run.expect("""
                    join alice op
                    join bob
                    join carol
                    join dave
                    perm dave vystormpaddock.use false
                    spawn horse 2 64 0
                    spawn donkey 4 64 0
                    tame carol #1
                    tame dave #2
                    mount bob #1
                    hit bob #1
                    leash bob #1
                    interact bob #1
                    open bob #1
                    entity #1
                    mount carol #1
                    entity #1""",
                    "[alice] Running in Lite mode", "[carol] You claimed this animal.",
                    "[bob] This animal belongs to another player.", "[bob] This animal belongs to another player.",
                    "[bob] This animal belongs to another player.", "[bob] This animal belongs to another player.",
                    "[bob] This animal belongs to another player.", "health: 20/20", "passengers: carol");
            ServerRun.none(printed, "[dave] You claimed");
            ServerRun.none(printed, "[bob] Running in Lite mode");
            ServerRun.none(printed, "leashed to: bob");
            assertEquals(0, printed.stream().filter(l -> l.contains("passengers: bob")).count());
        }
    }
}
