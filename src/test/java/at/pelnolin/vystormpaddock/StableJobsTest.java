/*
 * Drives the stable features end to end through ServerRun scripts of console and player lines, and
 * matches the printed output against expected fragments. Entities are numbered #1, #2 as they
 * spawn, and a summoned animal appears under a new number. Stored animals live in a YAML file
 * under stables/ named by the owner's id. With --no-panels the stable is a chest inventory checked
 * slot by slot; otherwise it is a panel checked by button ids.
 */
package at.pelnolin.vystormpaddock;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The stable jobs through the console: store, list, stable, summon, call, chest, panel, main menu. */
class StableJobsTest {
    /**
     * Id of player bob; his stable is the file stables/<id>.yml.
     */
    static final String BOB = "8e289159-2034-3a16-96b9-9fa637848b3b";

    @Test
    void storeListAndSummonBringTheAnimalBack() throws Exception {
        try (ServerRun run = new ServerRun()) {
            // The stable holds 3 animals for a player who has only the use permission, so counts
            // read n/3. #1 is stored under the name Star given by rename, and each list line links
            // to summon --id.
            run.expect("""
                    join bob
                    join carol
                    perm bob vystormpaddock.use
                    spawn horse 3 64 0
                    spawn mule 0 64 3
                    tame bob #1
                    tame bob #2
                    hurt #1 FALL
                    saddle #1
                    look bob #1
                    bob: /paddock rename Star
                    bob: /paddock trust carol
                    mount bob #1
                    bob: /paddock store
                    look bob #2
                    bob: /paddock store
                    bob: /paddock list""",
                    "[bob] Star is now in your stable (1/3).", "[bob] Mule is now in your stable (2/3).",
                    "[bob] Your stable (2/3):", "[bob] 1. Star (horse) {click: /paddock summon --id ",
                    "[bob] 2. Mule (mule) {click: /paddock summon --id ");
            assertTrue(Files.readString(run.data("stables/" + BOB + ".yml")).contains("name: Star"));
            // Summoning removes the stored original (#1 reports dead or removed) and spawns #3. #3
            // keeps the name, the owner, the saddle, the fall damage (19 of 20) and bob as rider,
            // and its trust list is kept as a vystormpaddock:trusted data entry.
            List<String> out = run.expect("""
                    entity #1
                    bob: /paddock summon star
                    entity #3""",
                    "state: dead or removed", "[bob] Star left the stable.",
                    "name: \"Star\"", "owner: bob", "saddle: true", "health: 19/20", "passengers: bob",
                    "vystormpaddock:trusted = \"f88bed65");
            // The trusted player is not seated on the summoned animal; only bob rides it.
            ServerRun.none(out, "passengers: carol");
            // A summon right after the last one hits the 10-second cooldown before the unknown
            // name Nope is looked up.
            run.expect("bob: /paddock summon Nope", "[bob] Please wait 10 more seconds.");
        }
    }

    @Test
    void callBringsTheLastRiddenAnimal() {
        try (ServerRun run = new ServerRun()) {
            // call fails before bob has ridden one of his animals. After one ride, calling from 20
            // 64 20 brings #1 to 20.5 64 22.5, an offset of +0.5 and +2.5 from bob.
            run.expect("""
                    join bob
                    perm bob vystormpaddock.use
                    bob: /paddock call
                    spawn horse 3 64 0
                    tame bob #1
                    mount bob #1
                    dismount bob
                    tp bob 20 64 20
                    bob: /paddock call
                    entity #1""",
                    "[bob] You have not ridden one of your animals yet", "[bob] Horse came to you.",
                    "location: world 20.5 64 22.5");
        }
    }

    @Test
    void stableChestFromTheMainMenuSortsPagesAndSummons() {
        try (ServerRun run = new ServerRun("--no-panels")) {
            // Animals fill slots from 0 and the bottom row holds controls: store help at 47, the
            // count at 49 and the sort hopper at 50. Clicking 50 moves the sort on from oldest
            // first.
            run.expect("""
                    join bob
                    perm bob vystormpaddock.use
                    spawn horse 3 64 0
                    spawn mule 0 64 3
                    tame bob #1
                    tame bob #2
                    look bob #1
                    bob: /paddock rename Star
                    bob: /paddock store
                    look bob #2
                    bob: /paddock store
                    menu bob
                    panel bob click stable
                    inv bob
                    click bob 50
                    tick""",
                    "(button stable) Stable", "slot 0: HORSE_SPAWN_EGG \"Star\"", "slot 1: MULE_SPAWN_EGG \"Mule\"",
                    "slot 47: SADDLE \"Look at or ride an animal to store it\"", "slot 49: BOOK \"2/3 stored, 2 shown\"",
                    "slot 50: HOPPER \"Sort: oldest first\"");
            // The sort picked by that click survives a restart as newest first. An argument to
            // /paddock stable filters by name and adds a clear-search button at 48.
            run.expect("restart\nbob: /paddock stable mu\ninv bob",
                    "slot 0: MULE_SPAWN_EGG \"Mule\"", "slot 48: MILK_BUCKET \"Clear search: mu\"",
                    "slot 49: BOOK \"2/3 stored, 1 shown\"", "slot 50: HOPPER \"Sort: newest first\"");
            // When no animal matches the search, the page shows only a barrier at slot 22.
            run.expect("bob: /paddock stable zzz\ninv bob", "slot 22: BARRIER \"No animals here.\"");
            // Clicking 48 clears the search. Under newest first slot 0 then holds Mule, so
            // summoning it closes the inventory and Star stays stored.
            List<String> out = run.expect("click bob 48\ntick\nclick bob 0\ntick\ninv bob",
                    "[bob] Mule left the stable.", "! bob has no inventory open");
            ServerRun.none(out, "Star left");
            // Without the use permission the main menu drops the stable button but still offers
            // races.
            run.expect("perm bob vystormpaddock.use false\nmenu bob", "(button races) Races");
            ServerRun.none(run.run("menu bob"), "(button stable)");
        }
    }

    @Test
    void stablePanelSearchesSortsStoresSummonsAndRechecksAccess() {
        try (ServerRun run = new ServerRun()) {
            // The stable panel shows capacity, a store button for the animal in view and a races
            // link. Storing Mule refreshes the list under NEWEST and disables the store button
            // once nothing is in view.
            run.expect("""
                    join bob
                    perm bob vystormpaddock.use
                    perm bob vystormpaddock.race
                    spawn horse 3 64 0
                    spawn mule 0 64 3
                    tame bob #1
                    tame bob #2
                    look bob #1
                    bob: /paddock rename Star
                    bob: /paddock store
                    look bob #2
                    bob: /paddock stable
                    panel bob select sort NEWEST
                    panel bob click store""",
                    "[progress capacity] 1/3", "(button store) Store Mule", "(button open-races) Races",
                    "[bob] Mule is now in your stable (2/3).", "Mule — Mule", "Star — Horse",
                    "(button store) Look at or ride an animal to store it [disabled]");
            // A search for sta narrows the list to Star; summoning from the panel closes the
            // panel.
            run.expect("panel bob input search sta\npanel bob click summon",
                    "Search: \"sta\"", "## Star", "[bob panel] closed", "[bob] Star left the stable.");
            // The races button checks the permission again at click time, so removing
            // vystormpaddock.race after the panel opened refuses the click instead of opening
            // races.
            List<String> out = run.expect("menu bob\npanel bob click stable\nperm bob vystormpaddock.race false\npanel bob click open-races",
                    "(button stable) Stable", "[bob panel] Stable — 1 entries", "[bob] You are not allowed to do that.");
            ServerRun.none(out, "Races —");
        }
    }
}
