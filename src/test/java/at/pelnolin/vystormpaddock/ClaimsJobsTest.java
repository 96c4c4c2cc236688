/*
 * Drives the claim commands and protection rules end to end on a scripted test server. Each test
 * opens a ServerRun, feeds it newline-separated steps such as joins, spawns, player commands and
 * ticks, and checks the printed lines. The strings given to expect are the lines sought in that
 * output, and ServerRun.none asserts that a text is absent. SETUP is the shared start, also
 * imported by ClaimsRulesTest, and each run is closed by try-with-resources when its test ends.
 */
package at.pelnolin.vystormpaddock;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1-8, 24-29, 35 and 42 driven at the console. */
class ClaimsJobsTest {
    /**
     * Three players join, horse #1 spawns at 3 64 0 and #2 at 4 64 2, and alice tames both. With
     * auto-claim on tame this also claims them, which is why several tests expect "You claimed
     * Horse." twice before their own lines.
     */
    static final String SETUP = "join alice\njoin bob\njoin carol\nspawn horse 3 64 0\nspawn horse 4 64 2\ntame alice #1"
            + "\ntame alice #2";

    @Test
    void rootCommandOpensTheStableOrPrintsHelp() {
        try (ServerRun run = new ServerRun()) {
            // The console and carol, stripped of the use permission, both get the help text, while
            // alice's /stable opens the panel.
            run.expect(SETUP + "\nconsole: /paddock\nperm carol vystormpaddock.use false\ncarol: /paddock\nalice: /stable",
                    "[console] /paddock help", "[carol] /paddock help", "[alice panel] Stable", "0/3");
        }
    }

    @Test
    void claimAnswersForEachKindOfTarget() {
        try (ServerRun run = new ServerRun()) {
            // Trace: with no target alice is told to ride or look first, untamed #3 needs taming,
            // and bob hears #1's owner. Riding #2 wins over alice's earlier look at #3. With
            // auto-claim off, #3 tamed by bob refuses alice's claim but takes bob's.
            run.expect(SETUP + "\nspawn horse 2 64 1\nalice: /paddock claim\nlook alice #3\nalice: /paddock claim\nlook bob #1"
                    + "\nbob: /paddock claim\nmount alice #2\nalice: /paddock claim"
                    + "\nsettings VystormPaddock auto-claim-on-tame false\ntame bob #3\ndismount alice\nlook alice #3"
                    + "\nalice: /paddock claim\nlook bob #3\nbob: /paddock claim",
                    "[alice] You claimed Horse.", "[alice] You claimed Horse.",
                    "[alice] Ride an animal or look at one nearby first.", "[alice] Tame this animal first.",
                    "[bob] This animal belongs to alice.", "[alice] This animal is already yours.",
                    "[alice] Tame this animal first.", "[bob] You claimed Horse.");
        }
    }

    @Test
    void releaseAsksFirstInADialog() {
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.expect(SETUP + "\nlook alice #1\nalice: /paddock release\nanswer alice no\nalice: /paddock release"
                    + "\nanswer alice yes\nalice: /paddock release",
                    "[alice dialog] Please confirm: Release Horse?", "[alice dialog] Please confirm",
                    "[alice] You released Horse.", "[alice] This animal is not claimed.");
            // Only one release message appears, so the no answer changed nothing.
            assertEquals(1, out.stream().filter(l -> l.contains("You released")).count());
        }
    }

    @Test
    void releaseWithoutDialogsUsesTheChoiceChestOnTheNextTick() {
        try (ServerRun run = new ServerRun("--no-dialogs")) {
            // With --no-dialogs the confirmation is a chest: slot 0 confirms and slot 1 closes.
            List<String> out = run.expect(SETUP + "\nlook alice #1\nalice: /paddock release\ninv alice\nclick alice 0",
                    "slot 0: LIME_DYE \"Release Horse? Anyone may claim it afterwards.\"", "slot 1: BARRIER \"Close\"");
            ServerRun.none(out, "You released");
            // The release runs one tick after the click, and the horse stays tamed; only the owner
            // data goes.
            run.expect("tick\nentity #1", "[alice] You released Horse.", "tamed: true");
            ServerRun.none(run.run("entity #1"), "vystormpaddock:owner");
        }
    }

    @Test
    void trustAndUntrustOneAnimal() {
        try (ServerRun run = new ServerRun()) {
            run.expect(SETUP + "\nlook alice #1\nalice: /paddock trust nobody\nalice: /paddock trust bob\nmount bob #1"
                    + "\ndismount bob\nalice: /paddock untrust bob\nmount bob #1",
                    "[alice] No player named nobody", "[alice] bob may now ride Horse.",
                    "[alice] Trust removed: bob from Horse.", "[bob actionbar] This animal belongs to alice.");
        }
    }

    @Test
    void untrustHerdRevokesEveryGrantAndSurvivesRestart() throws Exception {
        try (ServerRun run = new ServerRun()) {
            run.expect(SETUP + "\nlook alice #1\nalice: /paddock trust bob\nalice: /paddock trust carol\nlook alice #2"
                    + "\nalice: /paddock trust bob\nalice: /paddock untrust nobody herd"
                    + "\nalice: /paddock untrust bob herd\nanswer alice yes\nrestart\nmount carol #1\nmount bob #2",
                    "[alice] No player named nobody", "[alice dialog] Please confirm: Remove bob's access to all of your animals?",
                    "[alice] Trust removed: bob from Herd book.", "[bob actionbar] This animal belongs to alice.");
            // Revocations are stored as the owner UUID and the rider UUID joined by an underscore.
            assertTrue(Files.readString(run.data("revocations.yml"))
                    .contains(Bukkit.getPlayerExact("alice").getUniqueId() + "_" + Bukkit.getPlayerExact("bob").getUniqueId()));
            // After the restart carol, trusted only on #1, still rides it. Bob's earlier grant on
            // #2 stays revoked, so #2 has no passengers.
            run.expect("entity #1\nentity #2", "passengers: carol", "[entity #2]");
            ServerRun.none(run.run("entity #2"), "passengers");
        }
    }

    @Test
    void infoShowsOwnerRidersStatsAndBreeding() {
        try (ServerRun run = new ServerRun()) {
            // One hit costs half a heart, hence 9.5 of 10.0 hearts; the untamed donkey shows - for
            // both owner and riders.
            run.expect(SETUP + "\nlook alice #1\nalice: /paddock trust bob\nhit alice #1\nalice: /paddock info"
                    + "\nsettings VystormPaddock breeding-records.enabled false\nspawn donkey 1 64 1\nlook alice #3"
                    + "\nalice: /paddock info",
                    "[alice] Horse - owner: alice", "[alice] Trusted: bob (may ride)",
                    "[alice] 9.5/10.0 hearts, 9.5 blocks/s, jump 2.9 blocks", "[alice] Breeding rating 44",
                    "[alice] Donkey - owner: -", "[alice] Trusted: -");
            ServerRun.none(run.run("alice: /paddock info"), "Breeding rating");
        }
    }

    @Test
    void compareRiddenHorseWithLookedAtHorse() throws Exception {
        try (ServerRun run = new ServerRun()) {
            run.run(SETUP.split("\n"));
            // Cutting ride-metres from 300 to 4 lets an 8-block walk finish ride training. The
            // edit sits only on disk until the admin reload below applies it.
            Files.writeString(run.data("config.yml"),
                    Files.readString(run.data("config.yml")).replace("ride-metres: 300", "ride-metres: 4"));
            // Each delta is the looked-at value minus the ridden one: the trained, ridden horse
            // reads 9.7, so speed shows 9.5 - 9.7 = -0.2.
            run.expect("perm alice vystormpaddock.admin\nalice: /paddock reload\nalice: /paddock compare"
                    + "\nmount alice #1\nalice: /paddock compare\nalice: /paddock train ride\nwalk alice 8 64 0 20"
                    + "\nlook alice #2\nalice: /paddock compare",
                    "[alice] VystormPaddock reloaded.", "[alice] Ride a horse to compare.",
                    "[alice] Look at another horse nearby to compare.", "Level up!", "[alice] Horse vs Horse:",
                    "[alice] Speed: 9.7 vs 9.5 (-0.2)", "[alice] Jump: 2.9 vs 2.9 (+0.0)", "[alice] Health: 10.0 vs 10.0 (+0.0)");
        }
    }

    @Test
    void renameCutsTheNameTo32Characters() {
        try (ServerRun run = new ServerRun()) {
            // Alice's 42-character name keeps only its first 32 characters, ending in "Plai", both
            // in the message and in the custom name.
            run.expect(SETUP + "\nlook bob #1\nbob: /paddock rename Thief\nlook alice #1"
                    + "\nalice: /paddock rename Silver Star of the Northern Plains Forever\nentity #1",
                    "[bob] This animal belongs to alice.", "[alice] The animal is now called Silver Star of the Northern Plai.",
                    "name: \"Silver Star of the Northern Plai\"");
        }
    }

    @Test
    void otherPlayersCannotUseAClaimedAnimal() {
        try (ServerRun run = new ServerRun()) {
            // Six kinds of use by bob all fail: health stays 20/20, nobody rides and nothing is
            // leashed.
            List<String> out = run.expect(SETUP + "\nhit bob #1\nshoot bob #1\nmount bob #1\ninteract bob #1\nleash bob #1\nopen bob #1\nentity #1",
                    "[bob actionbar] This animal belongs to alice.", "health: 20/20");
            // The six refusals within two seconds yield a single notice.
            assertEquals(1, out.stream().filter(l -> l.contains("actionbar")).count(), "one notice in 2 s");
            ServerRun.none(out, "passengers");
            ServerRun.none(out, "leashed");
            ServerRun.none(run.run("inv bob"), "[bob inv]");
            // Carol, trusted only to ride, may not feed or leash the horse; the 2.1 s wait lets
            // her second refusal show a fresh notice. Alice may hit and open her own horse, and
            // carol may mount it.
            run.expect("look alice #1\nalice: /paddock trust carol\nhold carol WHEAT\ninteract carol #1\nwait 2.1"
                    + "\nleash carol #1\nhold carol AIR\ninteract carol #1\nmount carol #1\nhit alice #1"
                    + "\nopen alice #1\ninv alice\nentity #1",
                    "[carol actionbar] This animal belongs to alice.", "[carol actionbar]", "[alice inv] Horse",
                    "health: 19/20", "passengers: carol");
        }
    }

    @Test
    void environmentProtectionLetsOnlyVoidAndKillThrough() {
        try (ServerRun run = new ServerRun()) {
            // A fall first takes health from 20 to 18. With protection on, the fall and the
            // zombie's attack leave it at 18. Once the area flag denies protection, fire brings it
            // to 17.
            run.expect(SETUP + "\nspawn zombie 6 64 0\nhurt #1 FALL\nsettings VystormPaddock protect-from-environment true"
                    + "\nhurt #1 FALL\nhurt #1 ENTITY_ATTACK #3\nhurt #1 VOID\nentity #1"
                    + "\nflag world environment-protection deny\nhurt #1 FIRE\nentity #1", "health: 18/20", "health: 17/20");
        }
    }

    @Test
    void callBringsTheLastOwnRide() {
        try (ServerRun run = new ServerRun()) {
            // Only one's own rides count, so trusted bob has not ridden. Alice calls #2 to 20 64
            // 20, and it stands at 20.5 64 22.5.
            run.expect(SETUP + "\nalice: /paddock call\nlook alice #1\nalice: /paddock trust bob\nmount bob #1"
                    + "\nbob: /paddock call\ndismount bob\nmount alice #2\ndismount alice\ntp alice 20 64 20"
                    + "\nalice: /paddock call\nentity #2",
                    "[alice] You have not ridden", "[bob] You have not ridden",
                    "[alice] Horse came to you.", "location: world 20.5 64 22.5");
        }
    }

    @Test
    void tamingClaimsOnlyWithPermissionSwitchAndFlag() {
        try (ServerRun run = new ServerRun()) {
            // Each condition fails once: #3 is tamed without the use permission, #4 under a
            // denying area flag and #5 with the setting off. None of them is claimed.
            List<String> out = run.expect(SETUP + "\nspawn donkey 1 64 1\nspawn llama 2 64 1\nspawn mule 1 64 2\nperm bob vystormpaddock.use false"
                    + "\ntame bob #3\nperm bob vystormpaddock.use\nflag world auto-claim deny\ntame bob #4"
                    + "\nflag world auto-claim allow\nsettings VystormPaddock auto-claim-on-tame false\ntame bob #5", "[alice] You claimed Horse.", "[alice] You claimed Horse.");
            ServerRun.none(out, "[bob] You claimed");
            ServerRun.none(run.run("entity #3", "entity #4", "entity #5"), "vystormpaddock:owner");
        }
    }

    @Test
    void breedingRecordsParentsAndClaimsTheFoal() {
        try (ServerRun run = new ServerRun()) {
            // Trace: #1, renamed Storm, bred with #2 gives dam Storm, sire Horse, generation 1 and
            // owner alice. #1 bred with bob's donkey gives a mule sired by Donkey.
            run.expect(SETUP + "\nspawn donkey 2 64 1\ntame bob #3\nlook alice #1\nalice: /paddock rename Storm"
                    + "\nbreed alice #1 #2\nentity #4\nbreed alice #1 #3\nentity #5",
                    "[alice] A foal of Horse and Storm was born. Rating: 44.", "[entity #4] HORSE",
                    "vystormpaddock:dam = \"Storm\"", "vystormpaddock:generation = 1",
                    "vystormpaddock:owner_name = \"alice\"", "vystormpaddock:sire = \"Horse\"",
                    "[entity #5] MULE", "vystormpaddock:sire = \"Donkey\"");
            // Parents with two different owners leave the mule unclaimed.
            ServerRun.none(run.run("entity #5"), "owner_name");
        }
    }

    @Test
    void deathNoticeGoesToOnlineOwnerOrInbox() {
        try (ServerRun run = new ServerRun()) {
            // Bob's kill also withdraws the offer, and the zombie kills #2 with one 25-point hit.
            // Carol, offline when #4 dies, hears of it only on rejoining.
            run.expect(SETUP + "\nspawn zombie 6 64 0\nlook alice #1\nalice: /paddock offer bob\nkill #1 bob"
                    + "\nhurt #2 ENTITY_ATTACK #3 25\nquit alice\nspawn horse 1 64 1\ntame carol #4\nquit carol"
                    + "\nkill #4\njoin carol",
                    "[bob] alice offers you Horse", "[bob] Horse is no longer available.",
                    "[alice] Horse was killed by bob at 3 64 0 in world.",
                    "[alice] Horse was killed by Zombie at 4 64 2 in world.", "[carol] Horse died at 1 64 1 in world.");
        }
    }

    @Test
    void quitDropsOffersAndTracking() {
        try (ServerRun run = new ServerRun()) {
            List<String> out = run.run(SETUP.split("\n"));
            run.expect("look alice #1\nalice: /paddock offer bob\nquit bob\njoin bob\nbob: /paddock accept",
                    "[bob] alice offers you Horse", "[bob] You have no open offer.");
            // After alice quits and rejoins, stop finds no tracking left.
            run.expect("tp alice 30 64 0\nalice: /paddock herd track " + ServerRun.uuid(out, "#1")
                            + "\nquit alice\njoin alice\nalice: /paddock herd stop",
                    "[alice] Tracking Horse.", "[alice] You are not tracking an animal.");
        }
    }

    @Test
    void choiceMenuPagesAndRunsTheClickOnTheNextTick() {
        try (ServerRun run = new ServerRun()) {
            run.run(SETUP.split("\n"));
            List<String> picked = new ArrayList<>();
            // Each action records its label, showing which choice ran and when.
            List<ChoiceMenu.Choice> choices = java.util.stream.IntStream.range(0, 50).mapToObj(i -> "Choice " + i)
                    .map(label -> new ChoiceMenu.Choice(Material.PAPER, label, () -> picked.add(label))).toList();
            ChoiceMenu.open(ClaimsRulesTest.plugin(), Bukkit.getPlayerExact("alice"), "Pick", choices, 0);
            // Page 0 holds choices 0 to 44 with a next arrow in slot 53. After the click and a
            // tick, page 1 starts with Choice 45 and has a back arrow in slot 45.
            List<String> out = run.expect("inv alice\nclick alice 53\ntick\ninv alice",
                    "slot 44: PAPER \"Choice 44\"", "slot 53: ARROW", "slot 0: PAPER \"Choice 45\"", "slot 45: ARROW");
            // In the output after the last Pick header, the final page has no next arrow.
            ServerRun.none(out.subList(out.lastIndexOf("[alice inv] Pick"), out.size()), "slot 53");
            // Slot 4 on page 1 is choice 45 + 4 = 49.
            run.run("click alice 4");
            assertTrue(picked.isEmpty(), "runs only on the next tick");
            run.run("tick");
            assertEquals(List.of("Choice 49"), picked);
            ServerRun.none(run.run("inv alice"), "[alice inv]");
        }
    }
}
