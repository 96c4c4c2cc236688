/*
 * Drives the plugin end to end through ServerRun's console, where each script line is a console
 * action such as join, spawn, tp, walk, wait, tick or "name: /command". expect passes when the
 * printed lines contain the given texts in that order, and ServerRun.none checks that a text never
 * appears. DASH builds a two-point course with alice mounted at its start, and ride appends a full
 * run that can be chained after it. The tests cover the race command, the course editor with its
 * confirm dialogs and archive, alert toggles, timing and record announcements, every early end of
 * a run, the paged race chest, placeholders and ranking boards.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Races, courses, alerts, race menus, placeholders and boards (jobs 16-18, 32, 40, 46, 47) through the console. */
class RaceJobsTest {
    /** Course Dash: start at 0 64 0, finish at 20 64 0 (radius 4); alice rides #1 at the start. */
    static final String DASH = """
            join alice op
            spawn horse 0 64 0
            alice: /paddock course create Dash
            tp alice 20 64 0
            alice: /paddock course point Dash
            tp alice 0 64 0
            mount alice #1""";

    /** A run on Dash from its start; the wait keeps the wall-clock time above zero. */
    static String ride(String who, double seconds) {
        // The walk passes 10 64 0 and reaches the finish at 20 64 0, inside its radius of 4. The
        // final teleport puts the rider back on the start so the next run can begin in the same
        // script.
        return who + ": /paddock race join Dash\nwalk " + who + " 10 64 0 5\nwait " + seconds
                + "\nwalk " + who + " 20 64 0 5\ntp " + who + " 0 64 0";
    }

    /**
     * bob holds only the race permission. Dash, with just a start and a finish, is described with
     * 0 checkpoints. A second stop after alice's run is cancelled gets the not-in-a-race reply.
     */
    @Test
    void raceCommandShowsJoinsAndStops() {                       // job 16
        try (ServerRun run = new ServerRun()) {
            run.expect(DASH + "\njoin bob\nperm bob vystormpaddock.race\nalice: /paddock race\n"
                            + "bob: /paddock race join Dash\nbob: /paddock race Nope\nalice: /paddock race join Dash\n"
                            + "alice: /paddock race stop\nalice: /paddock race stop",
                    "[alice panel] Races — 1 entries", "Dash: Dash — world",
                    "[bob] Dash starts at 0 64 0 in world, 0 checkpoints.",
                    "[bob] [Click to join Dash] {click: /paddock race join Dash}", "[bob] No times yet.",
                    "[bob] There is no course named Nope.",
                    "[alice] Ready for Dash: leave the start circle to begin.",
                    "[alice] Your run on Dash was cancelled.", "[alice] You are not in a race.");
        }
    }

    /**
     * bob's time is removed by naming him as BOB after a yes to the confirm dialog, and it ends up
     * as a single file in race-archive. Twin is created on Dash's start, so both its creation and
     * its radius change warn about the overlap, and the requested radius of 30 comes back as 16.0.
     */
    @Test
    void courseEditorConfirmsArchivesAndSaves() throws IOException {   // job 17
        try (ServerRun run = new ServerRun()) {
            run.expect(DASH + "\njoin bob op\nspawn horse 1 64 0\nmount bob #2\n" + ride("bob", 0.1)
                            + "\nalice: /paddock course create Bad!Name\nalice: /paddock course label Dash Grand Dash"
                            + "\nalice: /paddock course reset Dash BOB\nanswer alice yes"
                            + "\nalice: /paddock course create Twin\nalice: /paddock course radius Twin 30",
                    "[alice] Course names use letters, digits, - and _ only.",
                    "[alice] Course Dash is now shown as Grand Dash.",
                    "[alice dialog] Please confirm: Remove the time 0:00.", "[alice] Times on Grand Dash were reset.",
                    "[alice] Warning: the start area overlaps Grand Dash.", "[alice] Course Twin created here (radius 4.0)",
                    "[alice] Warning: the start area overlaps Grand Dash.", "[alice] Twin has radius 16.0.");
            // Exactly one archived file, holding bob's removed time.
            try (var archived = Files.list(run.data("race-archive"))) {
                List<Path> files = archived.toList();
                assertEquals(1, files.size());
                assertTrue(Files.readString(files.getFirst()).contains("name: bob"));
            }
            // After the restart the label and alice's time are read back from disk; once Twin is
            // deleted, its name is unknown again.
            run.expect(ride("alice", 0.1) + "\nrestart\nalice: /paddock race Dash"
                            + "\nalice: /paddock course delete Twin\nanswer alice yes\nalice: /paddock race Twin",
                    "[alice] Grand Dash starts at 0 64 0", "[alice] #1 alice 0:00.",
                    "[alice dialog] Please confirm: delete Twin?", "[alice] Course Twin was deleted.",
                    "[alice] There is no course named Twin.");
            // The label is stored under display in races.yml.
            assertTrue(Files.readString(run.data("races.yml")).contains("display: Grand Dash"));
        }
    }

    /**
     * Both kinds print ✗ on the first toggle, so alerts start on. An unknown kind prints the
     * usage, and the ✓ after quitting and rejoining shows that bob's off state was kept.
     */
    @Test
    void alertsToggleAndStayOnThePlayer() {                       // job 18
        try (ServerRun run = new ServerRun()) {
            run.expect("join bob\nbob: /paddock alerts records\nbob: /paddock alerts bets\nbob: /paddock alerts loud"
                            + "\nquit bob\njoin bob\nbob: /paddock alerts records",
                    "[bob] Alerts are now ✗", "[bob] Alerts are now ✗", "[bob] Usage: /paddock alerts <records|bets>",
                    "[bob] Alerts are now ✓");
        }
    }

    /**
     * bob's run prints Go with one point left, the action-bar timer, the checkpoint count and an
     * END_ROD marker 1.5 above the finish at 20 64 0. alice's faster run ends with a FIREWORK
     * particle, while nothing is said in chat.
     */
    @Test
    void runIsTimedAndRecordsAreAnnounced() throws IOException {   // job 32
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.expect(DASH + "\njoin bob op\nspawn horse 1 64 0\nmount bob #2\n"
                            + "bob: /paddock race join Dash\nwalk bob 10 64 0 15\nwait 0.4\nwalk bob 20 64 0 15\ntp bob 0 64 0"
                            + "\n" + ride("alice", 0.1),
                    "[bob] Go! Dash: 1 points to the finish.", "[bob actionbar] 0:00.", "checkpoint 1/1",
                    "[bob particle] END_ROD at 20 65.5 0", "[bob] New personal best on Dash: 0:00.",
                    "[alice] New personal best on Dash: 0:00.", "[particle] FIREWORK at 16 65.5 0");
            ServerRun.none(out, "set a new record");                   // a first time crowns nobody, fireworks by default
            // Turning announce-records-in-chat on and reloading sends records to chat. carol
            // switches her record alerts off, and alice's slower 0.3 run only reports the finish.
            // After the reset, bob's 0.3 run is a first time, while alice's 0.1 run is a record
            // told to alice and bob.
            Path config = run.data("config.yml");
            Files.writeString(config, Files.readString(config)
                    .replace("announce-records-in-chat: false", "announce-records-in-chat: true"));
            out = run.expect("join carol\ncarol: /paddock alerts records\nalice: /paddock reload\n" + ride("alice", 0.3)
                            + "\nalice: /paddock course reset Dash\nanswer alice yes\n" + ride("bob", 0.3) + "\n" + ride("alice", 0.1),
                    "[alice] VystormPaddock reloaded.", "[alice] Finished Dash in 0:00.",
                    "[alice] Times on Dash were reset.", "[bob] New personal best",
                    "[alice] alice set a new record on Dash: 0:00.", "[bob] alice set a new record on Dash");
            // carol switched record alerts off, so the announcement skips her.
            ServerRun.none(out, "[carol] alice set a new record");
        }
    }

    /**
     * Each cancel has its own cause: a dismount, a teleport only 2 blocks along the course, and a
     * move into world_nether. Denying horse-races stops a rider who is still waiting in the start
     * circle after two ticks, and one in mid-run after six.
     */
    @Test
    void runsEndOnDismountTeleportWorldChangeAndAreaBoundary() {  // job 32, every way a run ends early
        try (ServerRun run = new ServerRun()) {
            run.expect(DASH + "\nalice: /paddock race join Dash\nwalk alice 10 64 0 5\ndismount alice\ntick 1"
                            + "\nmount alice #1\ntp alice 0 64 0\nalice: /paddock race join Dash\nwalk alice 10 64 0 5\ntp alice 12 64 0"
                            + "\ntp alice 0 64 0\nalice: /paddock race join Dash\nwalk alice 10 64 0 5\ntp alice 10 64 0 world_nether\ntick 1"
                            + "\ntp alice 0 64 0 world\nalice: /paddock race join Dash\nflag world horse-races deny\ntick 2"
                            + "\nflag world horse-races allow\nalice: /paddock race join Dash\nwalk alice 10 64 0 5"
                            + "\nflag world horse-races deny\ntick 6",
                    "[alice] Go!", "[alice] Your run on Dash was cancelled.",
                    "[alice] Go!", "[alice] Your run on Dash was cancelled.",
                    "[alice] Go!", "[alice] Your run on Dash was cancelled.",
                    "[alice] Ready for Dash", "[alice] Racing is not allowed here; Dash stopped.",
                    "[alice] Go!", "[alice] Racing is not allowed here; Dash stopped.");
        }
    }

    /**
     * races.yml gets 46 two-point courses, c0 to c45, plus lone with a single point. A page holds
     * courses in slots 0 to 44, with bets at 49 and paging arrows at 53 and 45, so c45 opens page
     * two. Clicking c45 prints its start, and the previous arrow brings back c0.
     */
    @Test
    void racesChestPagesAndShowsACourse() throws IOException {    // job 40
        try (ServerRun run = new ServerRun("--no-panels")) {
            StringBuilder yml = new StringBuilder("courses:\n");
            for (int i = 0; i < 46; i++)
                yml.append("  c").append(i).append(":\n    points: ['").append(i * 10).append(" 64 100', '")
                        .append(i * 10).append(" 64 120']\n");
            Files.writeString(run.data("races.yml"), yml.append("  lone:\n    points: ['0 64 0']\n"));
            run.expect("join alice op\nalice: /paddock reload\nalice: /paddock race\ninv alice\nclick alice 53\ntick 1\ninv alice"
                            + "\nclick alice 0\ntick 1\nclick alice 45\ntick 1\ninv alice",
                    "[alice inv] Race courses", "slot 0: GOLDEN_HORSE_ARMOR \"c0\" | world 0 64 100 | 0 checkpoints | Record: -",
                    "slot 44: GOLDEN_HORSE_ARMOR \"c44\"", "slot 49: GOLD_INGOT \"Race bets\"", "slot 53: ARROW \"Next page\"",
                    "slot 0: GOLDEN_HORSE_ARMOR \"c45\"", "slot 45: ARROW \"Previous page\"",
                    "[alice] c45 starts at 450 64 100 in world", "slot 0: GOLDEN_HORSE_ARMOR \"c0\"");
        }
    }

    @Test
    void placeholdersReadStableMountAndCourses() {                // job 46
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.run((DASH + "\ntame alice #1\nalice: /paddock course create Stub\njoin bob\n" + ride("alice", 0.1)
                    + "\nplaceholder alice [%paddock_race_courses%] [%paddock_race_best_Dash%] [%paddock_race_rank_dash%]"
                    + " [%paddock_race_record_Dash%] [%paddock_race_best_Nope%]"
                    + "\nplaceholder bob [%paddock_race_best_Dash%] [%paddock_race_rank_Dash%] [%paddock_race_record_Dash%]"
                    + "\nplaceholder alice [%paddock_stable_slots%] [%paddock_stable_stored%] [%paddock_mount_speed_level%]"
                    + " [%paddock_mount_jump_level%] [%paddock_mount_owner%]\nplaceholder bob [%paddock_mount_owner%]"
                    + "\nsettings VystormPaddock races.enabled false\nplaceholder alice [%paddock_race_courses%][%paddock_race_best_Dash%]")
                    .split("\n"));
            // The last six lines are the five placeholder results plus the settings output at
            // index 4, which goes unchecked.
            List<String> values = out.subList(out.size() - 6, out.size());
            // alice counts one course because Stub has only its start. The rank resolves from the
            // lowercase dash, the \1 backreference requires the record to equal alice's best, and
            // an unknown course leaves its placeholder as written.
            assertTrue(values.get(0).matches("\\[1] \\[(0:00\\.\\d{3})] \\[1] \\[\\1] \\[%paddock_race_best_Nope%]"), values.get(0));
            // bob has no best and rank 0, yet he sees alice's record.
            assertTrue(values.get(1).matches("\\[] \\[0] \\[0:00\\.\\d{3}]"), values.get(1));
            // alice has 3 slots, nothing stored and level-0 stats, and owns the tamed #1 she
            // rides. bob on foot gets an empty owner, and with races off the race placeholders
            // come out empty.
            assertEquals(List.of("[3] [0] [0] [0] [alice]", "[]", "[][]"), List.of(values.get(2), values.get(3), values.get(5)));
        }
    }

    /**
     * bob's 0.2 run and alice's 0.1 run leave alice with the only record, while each counts one
     * finished course. With rankings off, race-records is unknown until they are turned back on,
     * and turning races off removes the courses-finished board.
     */
    @Test
    void rankingBoardsFollowTheSwitches() {                       // job 47
        try (ServerRun run = new ServerRun()) {
            run.expect(DASH + "\njoin bob op\nspawn horse 1 64 0\nmount bob #2\n" + ride("bob", 0.2) + "\n" + ride("alice", 0.1)
                            + "\nranking race-records 5\nranking courses-finished 5"
                            + "\nsettings VystormPaddock rankings.enabled false\nranking race-records 5"
                            + "\nsettings VystormPaddock rankings.enabled true\nranking race-records 5"
                            + "\nsettings VystormPaddock races.enabled false\nranking courses-finished 5",
                    "[ranking] Race records", "1. alice 1", "[ranking] Courses finished", "1. alice 1", "2. bob 1",
                    "! unknown ranking race-records", "[ranking] Race records", "1. alice 1",
                    "! unknown ranking courses-finished");
        }
    }
}
