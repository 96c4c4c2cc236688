/*
 * Exercises the herd book, a YAML file per owner under herd/ named by the owner's UUID, together
 * with tracking, calling and rider management. Both the chest UI (--no-panels) and the panel UI
 * are covered. Steps run on a ServerRun, and the tests read the book file directly to see what has
 * been written and when. Clicks are followed by a tick before their result is checked, and
 * tracking progress is checked by ticking after each move.
 */
package at.pelnolin.vystormpaddock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Herd book jobs through the console: /paddock herd, recording, tracking, herd menus and riders. */
class HerdJobsTest {
    /**
     * This is the UUID Bukkit gives a player named alice in offline mode, and it names her herd
     * book file.
     */
    static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8)).toString();

    static String book(ServerRun run) throws Exception {
        return Files.readString(run.data("herd/" + ALICE + ".yml"));
    }

    @Test
    void herdCommandTracksStopsAndRefuses() {
        try (ServerRun run = new ServerRun()) {
            List<String> spawned = run.run("join alice op", "spawn horse 0 64 40", "tame alice #1");
            String horse = ServerRun.uuid(spawned, "#1");
            // The horse is 40 m away at first and 20 m away after the teleport; walking to 0 64 36
            // counts as finding it, which ends tracking. An unknown UUID is refused. After alice
            // moves into the nether, the final stop finds no tracking left.
            run.expect("""
                    alice: /paddock herd stop
                    alice: /paddock herd track %s
                    tick 10
                    tp alice 0 64 20
                    tick 10
                    walk alice 0 64 36 10
                    tick 10
                    alice: /paddock herd stop
                    alice: /paddock herd track 00000000-0000-0000-0000-000000000001
                    alice: /paddock herd track %s
                    tp alice 0 64 0 world_nether
                    tick 10
                    alice: /paddock herd stop""".formatted(horse, horse),
                    "[alice] You are not tracking an animal.", "[alice] Tracking Horse.",
                    "[alice actionbar] ↑ Horse 40 m", "[alice actionbar] ↑ Horse 20 m", "[alice actionbar] You found Horse.",
                    "[alice] You are not tracking an animal.", "[alice] No such animal in your herd book.",
                    "[alice] Tracking Horse.", "[alice] You are not tracking an animal.");
        }
    }

    @Test
    void positionsAreRecordedHeldAndArchived() throws Exception {
        try (ServerRun run = new ServerRun()) {
            List<String> spawned = run.run("join alice op", "join bob", "perm bob vystormpaddock.use",
                    "spawn horse 3 64 0", "spawn donkey 2 64 2", "tame alice #1", "tame alice #2");
            String horse = ServerRun.uuid(spawned, "#1"), donkey = ServerRun.uuid(spawned, "#2");
            // Taming writes an entry at once, named Horse and marked unnamed.
            assertTrue(book(run).contains(horse + ":\n    name: Horse\n    unnamed: true\n    type: HORSE"), book(run));
            run.run("mount alice #1", "walk alice 13 64 0 10", "dismount alice");
            // A 10-block ride is written straight away.
            assertTrue(book(run).contains("x: 13.0"), book(run));
            // a move under 4 blocks waits in memory until quit
            run.run("mount alice #1", "walk alice 15 64 0 4", "dismount alice");
            assertFalse(book(run).contains("x: 15.0"), book(run));
            run.run("quit alice");
            assertTrue(book(run).contains("x: 15.0"), book(run));
            // a rename is written at once
            run.expect("join alice\ntp alice 2 64 4\nlook alice #2\nalice: /paddock rename Mabel", "[alice] The animal is now called Mabel.");
            assertTrue(book(run).contains("name: Mabel"), book(run));
            // past max-animals the oldest goes to the archive; an offline owner hears it on joining
            Path config = run.data("config.yml");
            // The lowered max-animals takes effect with the reload. Bob, trusted so he may ride,
            // then moves the horse while alice is offline. The donkey Mabel goes to
            // herd/archive/<owner>/<animal>.yml, and alice is told when she joins.
            Files.writeString(config, Files.readString(config).replaceAll("max-animals: \\d+", "max-animals: 1"));
            run.expect("""
                    tp alice 14 64 0
                    look alice #1
                    alice: /paddock trust bob
                    quit alice
                    console: /paddock reload
                    mount bob #1
                    walk bob 30 64 0 10
                    dismount bob
                    join alice""", "[alice] bob may now ride Horse.", "[console] VystormPaddock reloaded.",
                    "[alice] Your herd book is full: Mabel (" + donkey + ") was moved to the archive.");
            assertTrue(Files.readString(run.data("herd/archive/" + ALICE + "/" + donkey + ".yml")).contains("name: Mabel"));
            assertFalse(book(run).contains(donkey), book(run));
            // Bob's ride of alice's horse is recorded in her book.
            assertTrue(book(run).contains("x: 30.0"), book(run));
        }
    }

    @Test
    void trackingEndsAtTheLastKnownPlaceOrTheDeadline() throws Exception {
        try (ServerRun run = new ServerRun()) {
            List<String> spawned = run.run("join alice op", "join bob", "perm bob vystormpaddock.use",
                    "spawn horse 30 64 0", "tame alice #1", "spawn donkey 0 64 40", "tame alice #2");
            // bob rides the horse into the nether after alice started tracking it: she reaches its last known place
            run.expect("""
                    tp alice 28 64 0
                    look alice #1
                    alice: /paddock trust bob
                    tp alice 0 64 0
                    alice: /paddock herd track %s
                    mount bob #1
                    tp bob 30 64 0 world_nether
                    walk alice 26 64 0 10
                    tick 10""".formatted(ServerRun.uuid(spawned, "#1")),
                    "[alice] Tracking Horse.", "[alice actionbar] You reached the last known place of Horse.");
            Path config = run.data("config.yml");
            Files.writeString(config, Files.readString(config).replaceAll("track-seconds: \\d+", "track-seconds: 1"));
            // a track-seconds under 10 counts as 10
            List<String> out = run.expect("alice: /paddock reload\nalice: /paddock herd track " + ServerRun.uuid(spawned, "#2") + "\nwait 2\ntick 10",
                    "[alice] Tracking Donkey.", "[alice actionbar] ↘ Donkey");
            ServerRun.none(out, "Tracking ended.");
        }
    }

    @Test
    void herdChestTracksCallsRemovesAndOpensRiders() throws Exception {
        // --no-panels makes /paddock herd open chests; with an empty book the command answers that
        // no such animal is there.
        try (ServerRun run = new ServerRun("--no-panels")) {
            run.expect("join alice op\nalice: /paddock herd", "[alice] No such animal in your herd book.");
            run.run("spawn horse 30 64 0", "tame alice #1", "tp alice -20 64 0");
            // an entry whose animal is not loaded: calling falls back to tracking its last known place
            String ghost = "00000000-0000-0000-0000-0000000000aa";
            run.run("quit alice");
            // The entry is appended between quit and join, and after the rejoin the chest lists it
            // as a second entry.
            Files.writeString(run.data("herd/" + ALICE + ".yml"), book(run) + "  " + ghost
                    + ":\n    name: Ghost\n    type: MULE\n    world: world\n    x: -20.0\n    y: 64.0\n    z: 50.0\n    seen: 1\n");
            run.run("join alice");
            // Trace: left click tracks the horse, right click calls it, and right click on Ghost
            // falls back to tracking. Shift-right asks before removing, and shift-left opens the
            // riders chest. Both entries read 50 m: from -20 64 0 the horse stands at 30 64 0 and
            // Ghost at -20 64 50.
            run.expect("""
                    alice: /paddock herd
                    inv alice
                    click alice 0 left
                    tick
                    click alice 0 right
                    tick
                    click alice 1 right
                    tick
                    click alice 1 shift-right
                    tick
                    answer alice yes
                    click alice 0 shift-left
                    tick
                    inv alice""",
                    "[alice inv] Herd book (2)", "slot 0: HORSE_SPAWN_EGG \"Horse\" | Horse | world 30 64 0 | 50 m away, nearby (loaded)",
                    "slot 1: MULE_SPAWN_EGG \"Ghost\" | Mule | world -20 64 50 | 50 m away, not loaded",
                    "[alice] Tracking Horse.", "[alice] Horse came to you.",
                    "[alice] Ghost is not loaded; tracking its last known place instead.", "[alice] Tracking Ghost.",
                    "Remove Ghost from your herd book?", "[alice] Ghost was removed from your herd book.",
                    "[alice inv] Riders of Horse", "slot 22: GRAY_STAINED_GLASS_PANE \"Nobody else may ride Horse.\"");
            // The removal reaches the book file.
            assertFalse(book(run).contains(ghost));
        }
    }

    @Test
    void herdPanelActsOnTheChosenEntry() {
        try (ServerRun run = new ServerRun()) {
            List<String> spawned = run.run("join alice op", "spawn horse 30 64 0", "spawn donkey 0 64 40",
                    "tame alice #1", "tame alice #2", "tp alice -20 64 0");
            // Call acts on the entry picked with select. After confirming, remove drops the horse
            // and leaves one entry, and track then goes to the donkey.
            run.expect("""
                    alice: /paddock herd
                    panel alice select entries %s
                    panel alice click call
                    alice: /paddock herd
                    panel alice click remove
                    answer alice yes
                    panel alice click track""".formatted(ServerRun.uuid(spawned, "#1")),
                    "[alice panel] Herd book — 2 entries", "> " + ServerRun.uuid(spawned, "#1") + ": Horse — 50 m away",
                    "[alice] Horse came to you.", "(button riders) Riders [-> riders]",
                    "Remove Horse from your herd book?", "[alice] Horse was removed from your herd book.",
                    "[alice panel] Herd book — 1 entries", "[alice] Tracking Donkey.");
        }
    }

    @Test
    void ridersChestArmsRemovesPagesAndAddsByPrompt() {
        try (ServerRun run = new ServerRun("--no-panels")) {
            run.run("join alice op", "spawn horse 3 64 0", "tame alice #1", "look alice #1", "join carol");
            // 46 riders, rider10 to rider55, fill one 45-entry page and spill rider55 onto a
            // second page.
            for (int i = 10; i <= 55; i++) run.run("join rider" + i, "alice: /paddock trust rider" + i);
            // Trace: slot 52 pages forward and slot 46 back. A first right click arms a rider with
            // TNT and a second one on the same slot removes it, so arming rider10 and then rider11
            // removes only rider11. Slot 49 asks for a name: an unknown one is refused, and carol
            // is added and appears in slot 0.
            List<String> out = run.expect("""
                    alice: /paddock herd
                    click alice 0 shift-left
                    tick
                    click alice 52
                    tick
                    inv alice
                    click alice 46
                    tick
                    click alice 0 right
                    tick
                    inv alice
                    click alice 1 right
                    tick
                    click alice 1 right
                    tick
                    click alice 49
                    tick
                    answer alice nobody
                    click alice 49
                    tick
                    answer alice carol
                    inv alice""",
                    "[alice inv] Riders of Horse", "slot 0: PLAYER_HEAD \"rider55\"", "slot 46: ARROW \"Previous page\"",
                    "slot 0: TNT \"rider10\" | Right click again to remove rider10 from Horse",
                    "[alice] Trust removed: rider11 from Horse.",
                    "[alice dialog] Add a rider", "[alice] No player named nobody has played here.",
                    "[alice] carol may now ride Horse.", "slot 0: PLAYER_HEAD \"carol\"", "slot 52: ARROW \"Next page\"");
            ServerRun.none(out, "Trust removed: rider10");
            // Slot 45 returns to the herd book, and slot 53 closes the chest.
            run.expect("click alice 45\ntick\ninv alice\nclick alice 0 shift-left\ntick\ninv alice\nclick alice 53\ntick\ninv alice",
                    "[alice inv] Herd book (1)", "[alice inv] Riders of Horse", "! alice has no inventory open");
        }
        // Without dialogs, slot 49 closes the chest and points to the trust command instead.
        try (ServerRun run = new ServerRun("--no-panels", "--no-dialogs")) {
            run.expect("join alice op\nspawn horse 3 64 0\ntame alice #1\nalice: /paddock herd\nclick alice 0 shift-left\ntick\nclick alice 49\ntick\ninv alice",
                    "[alice] Type /paddock trust <player> while riding or looking at the animal.", "! alice has no inventory open");
        }
    }

    @Test
    void ridersPanelAddsThroughThePickerAndRemovesAfterConfirming() {
        try (ServerRun run = new ServerRun()) {
            // Carol's offline-mode UUID names her remove button rider-<uuid>.
            String carol = UUID.nameUUIDFromBytes("OfflinePlayer:carol".getBytes(StandardCharsets.UTF_8)).toString();
            // Bob, already a rider, cannot be picked. Carol is added with a toast, and her remove
            // button asks in a dialog before her trust goes.
            List<String> out = run.expect("""
                    join alice op
                    join bob
                    join carol
                    spawn horse 3 64 0
                    tame alice #1
                    look alice #1
                    alice: /paddock trust bob
                    alice: /paddock herd
                    panel alice click riders
                    panel alice click trust-add
                    pick alice bob
                    pick alice carol
                    panel alice click rider-%s
                    answer alice yes""".formatted(carol),
                    "[alice panel] Riders of Horse", ") bob [confirm]", "[alice picker] Add a rider", "! bob cannot be picked here",
                    "[alice toast] carol may now ride Horse.", ") carol [confirm]",
                    "[alice dialog] Remove rider: carol may no longer ride Horse.", "[alice toast] Trust removed: carol from Horse.",
                    "[alice panel] Riders of Horse", ") bob [confirm]");
            // After the removal the riders panel no longer lists carol.
            ServerRun.none(out.subList(out.indexOf("[alice toast] Trust removed: carol from Horse."), out.size()), "carol [confirm]");
        }
    }
}
