/*
 * Tests the limits on storing, summoning and calling animals through ServerRun scripts. It also
 * tests the pure helpers for choosing an animal, reading slot permissions, building stable pages
 * and working out rest healing. BOB_HORSE is the shared opening: bob, with the use permission,
 * tames and looks at horse #1. Between steps the stable files are edited on disk to move a stored
 * time back or to add unreadable entries.
 */
package at.pelnolin.vystormpaddock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static at.pelnolin.vystormpaddock.StableJobsTest.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules behind store, summon, call and the stable pages. */
class StableRulesTest {
    static final String BOB_HORSE = """
            join bob
            perm bob vystormpaddock.use
            spawn horse 3 64 0
            tame bob #1
            look bob #1""";

    @Test
    void storeNeedsAFreeSlotNoOtherRiderAndOverridePlusBypassForAnOfflineOwner() {
        try (ServerRun run = new ServerRun()) {
            // The appended text block opens with an empty line, so its first command starts on a
            // new line after look bob #1. A rider other than the owner blocks store, and slots.0
            // makes bob's stable full at 0. With bob offline, carol is refused until she has both
            // bypass and the override argument, and the override is logged.
            run.expect(BOB_HORSE + """

                    join carol
                    perm carol vystormpaddock.use
                    bob: /paddock trust carol
                    mount carol #1
                    bob: /paddock store
                    dismount carol
                    perm bob vystormpaddock.slots.0
                    bob: /paddock store
                    quit bob
                    look carol #1
                    carol: /paddock store override
                    perm carol vystormpaddock.bypass
                    carol: /paddock store
                    carol: /paddock store override""",
                    "[bob] Someone else is riding this animal.", "[bob] Your stable is full (0 animals).",
                    "[carol] This animal belongs to bob.", "[carol] The owner is offline; use /paddock store override",
                    "Offline stable capacity override by", "[carol] Horse is now in your stable (1/3).");
            assertFalse(Files.exists(run.data("stables/f88bed65-b990-367d-b3e9-47d677a8dda4.yml")));
            // After bob rejoins without slots.0, his own list holds the horse, so the override put
            // it into the owner's stable although it was full.
            run.expect("join bob\nperm bob vystormpaddock.slots.0 false\nbob: /paddock list",
                    "[bob] Your stable (1/3):", "1. Horse (horse)");
        }
    }

    @Test
    void summonHealsByRestRespectsWorldsAndCooldownAndResolvesTheChoice() throws Exception {
        try (ServerRun run = new ServerRun()) {
            // summon fails on an empty stable. After two stores, index 3 of two animals is
            // unknown, and the prefix hor matches both Horse and Horsey, so the stable panel opens
            // with that search.
            run.expect(BOB_HORSE + """

                    hurt #1 FALL
                    hurt #1 FALL
                    hurt #1 FALL
                    hurt #1 FALL
                    bob: /paddock summon
                    bob: /paddock store
                    spawn horse 6 64 0
                    tame bob #2
                    look bob #2
                    bob: /paddock rename Horsey
                    bob: /paddock store
                    bob: /paddock summon 3
                    bob: /paddock summon hor""",
                    "[bob] Your stable is empty.", "[bob] Horse is now in your stable (1/3).",
                    "[bob] Horsey is now in your stable (2/3).", "[bob] No such animal in your stable.",
                    "[bob panel] Stable — 2 entries", "Search: \"hor\"");
            // stored 5 minutes ago with a 10-minute rest: 16 of 20 health heals half the missing 4
            Path stable = run.data("stables/" + BOB + ".yml");
            // replaceFirst changes only the first stored-at, which belongs to Horse as the earlier
            // store; Horsey keeps its fresh time and heals nothing.
            Files.writeString(stable, Files.readString(stable).replaceFirst("stored-at: \\d+", "stored-at: " + (System.currentTimeMillis() - 300_000)));
            run.config("disabled-worlds: [World_Nether]");
            run.config("summon-cooldown-seconds: 1");
            // In the nether, disabled-worlds refuses the summon. In world, Horse heals 2 of its
            // missing 4 points, from 16 to 18, which is reported as 1.0 hearts. The 1-second
            // cooldown then blocks Horsey.
            run.expect("""
                    tp bob 0 64 0 world_nether
                    bob: /paddock summon horse
                    tp bob 0 64 0 world
                    bob: /paddock summon horse
                    entity #3
                    bob: /paddock summon horsey""",
                    "[bob] That is turned off in this world.",
                    "[bob] Horse left the stable, rested and healed by 1.0 hearts.", "health: 18", "[bob] Please wait 1 more seconds.");
            // After the wait, summon without a name takes the only animal left, and the emptied
            // stable file is deleted.
            run.expect("wait 2\nbob: /paddock summon\nbob: /paddock list",
                    "[bob] Horsey left the stable.", "[bob] Your stable is empty.");
            assertFalse(Files.exists(stable));
        }
    }

    @Test
    void brokenEntriesAreReportedAndKeptWhileTheRestStaysUsable() throws Exception {
        try (ServerRun run = new ServerRun()) {
            run.expect(BOB_HORSE + "\nbob: /paddock store", "now in your stable");
            Path stable = run.data("stables/" + BOB + ".yml");
            // Two entries are added under the same map: bad1 has a name but data that cannot be
            // read back, and bad2 is not a map at all.
            Files.writeString(stable, Files.readString(stable) + "  bad1:\n    name: Lost\n    data: '!!'\n  bad2: 7\n");
            // Listing logs a severe error and tells bob about each broken entry, using the name
            // and key where a name exists. The horse still lists as index 1 and can be summoned.
            run.expect("bob: /paddock list\nbob: /paddock summon 1",
                    "[SEVERE]", "[bob] A stored animal (Lost (bad1)) could not be read",
                    "[bob] A stored animal (bad2) could not be read", "[bob] Your stable (1/3):", "[bob] Horse left the stable.");
            String left = Files.readString(stable);
            // After the summon the file still holds both broken entries unchanged; only the horse
            // entry is gone.
            assertTrue(left.contains("bad1") && left.contains("bad2: 7") && !left.contains("HORSE"));
        }
    }

    @Test
    void callChecksWorldsTheSharedCooldownAndARider() throws Exception {
        try (ServerRun run = new ServerRun()) {
            // carol riding the trusted horse blocks call. From the nether, call fails across
            // worlds until call-across-worlds is set and then works. The next call hits the same
            // 10-second cooldown that summon uses.
            run.expect(BOB_HORSE + """

                    join carol
                    perm carol vystormpaddock.use
                    bob: /paddock trust carol
                    mount bob #1
                    dismount bob
                    mount carol #1
                    tp bob 30 64 30
                    bob: /paddock call
                    dismount carol
                    tp bob 0 64 0 world_nether
                    bob: /paddock call
                    settings VystormPaddock call-across-worlds true
                    bob: /paddock call
                    bob: /paddock call""",
                    "[bob] Someone else is riding this animal.", "[bob] Your animal is in another world.",
                    "[bob] Horse came to you.", "[bob] Please wait 10 more seconds.");
            run.config("summon-cooldown-seconds: 0");
            // With the cooldown at 0, call-disabled-worlds blocks calling from world_nether. From
            // world at 5 64 5 the horse lands at 5.5 64 7.5, the same +0.5, +2.5 offset seen in
            // StableJobsTest.
            run.expect("settings VystormPaddock call-disabled-worlds world_nether\nbob: /paddock call\ntp bob 5 64 5 world\nbob: /paddock call\nentity #1",
                    "[bob] That is turned off in this world.", "[bob] Horse came to you.", "location: world 5.5 64 7.5");
        }
    }

    @Test
    void choicesSlotsPagesAndRest() {
        // The fourth value orders by age, with larger meaning newer: NEWEST puts star (30) before
        // dust (10). Empty data bytes are enough for these pure helpers.
        Stable.Stored star = new Stable.Stored("a1", "Star", "HORSE", 30, new byte[0]);
        Stable.Stored dust = new Stable.Stored("b2", "Stardust", "MULE", 10, new byte[0]);
        Stable.Stored ace = new Stable.Stored("c3", "Ace", "SKELETON_HORSE", 20, new byte[0]);
        List<Stable.Stored> animals = List.of(dust, ace, star);
        // find accepts a 1-based index into the given order, an exact name ignoring case, a name
        // prefix that matches only one animal, or --id with an id. An index out of range or a
        // prefix shared by several names gives null.
        assertEquals(ace, Stable.find(animals, "2"));
        assertNull(Stable.find(animals, "4"));
        assertEquals(star, Stable.find(animals, "STAR"));          // exact beats prefix
        assertNull(Stable.find(animals, "sta"));                   // ambiguous prefix
        assertEquals(dust, Stable.find(animals, "stard"));
        assertEquals(ace, Stable.find(animals, "--id c3"));
        // Completions list every index first, then the names in list order. A prefix starting with
        // --id completes to the matching ids.
        assertEquals(List.of("1", "2", "3", "Stardust", "Ace", "Star"), Stable.completions(animals, ""));
        assertEquals(List.of("--id b2"), Stable.completions(animals, "--id b"));
        // With slots.3 and slots.12 the result is 12. slots.0 is honoured and gives 0, and a
        // suffix that is not a number leaves the default 3 passed in.
        assertEquals(12, Stable.slots(List.of("vystormpaddock.slots.3", "vystormpaddock.slots.12"), 3));
        assertEquals(0, Stable.slots(List.of("vystormpaddock.slots.0"), 3));
        assertEquals(3, Stable.slots(List.of("vystormpaddock.slots.x"), 3));

        // The search is trimmed and matches the type as well as the name, ignoring case. Page 9 of
        // a one-page result clamps to page 0.
        StablePage page = StablePage.of(animals, " skeleton_h ", 9, StablePage.Sort.NAME, 45);
        assertEquals(List.of(ace), page.animals());
        assertEquals("skeleton_h", page.search());
        assertEquals(0, page.number());
        // STAR as a search matches both Star and Stardust by name, here in newest-first order.
        assertEquals(List.of(star, dust), StablePage.of(animals, "STAR", 0, StablePage.Sort.NEWEST, 45).animals());
        // With two animals per page, three animals make 2 pages. animalId counts within the shown
        // page and gives null past its end.
        StablePage second = StablePage.of(animals, "", 5, StablePage.Sort.TYPE, 2);
        assertEquals(List.of(ace), second.animals());              // HORSE, MULE, SKELETON_HORSE; page clamped to 1
        assertEquals(2, second.pages());
        assertEquals("c3", second.animalId(0));
        assertNull(second.animalId(1));
        // next() cycles through the sorts, with TYPE wrapping back to OLDEST. key() is menu-sort-
        // plus the lower-case name.
        assertEquals(StablePage.Sort.OLDEST, StablePage.Sort.TYPE.next());
        assertEquals("menu-sort-newest", StablePage.Sort.NEWEST.key());

        // restedHealth(current, max, rested ms, full rest ms) adds the missing health in
        // proportion. 10 of 30 rested 300 000 of 600 000 ms gains half of 20, giving 20. Resting
        // longer caps at 30, and a full rest time of 0 adds nothing.
        assertEquals(20.0, PaddockPlugin.restedHealth(10, 30, 300_000, 600_000));
        assertEquals(30.0, PaddockPlugin.restedHealth(10, 30, 900_000, 600_000));
        assertEquals(10.0, PaddockPlugin.restedHealth(10, 30, 300_000, 0));
        // restMillis gives 0 when resting is switched off, and also for a negative value.
        assertEquals(0L, PaddockPlugin.restMillis(10, false));
        assertEquals(0L, PaddockPlugin.restMillis(-5, true));
    }
}
