/*
 * Checks who may train, when a session ends, how jumps and levels are judged and how stored
 * progress is read. Most tests script a ServerRun, while AnimalTraining.jumpIssue and
 * TrainingProgress are also called directly. onVehicle writes raw strings into the ridden animal's
 * persistent data, which lets tests plant a pet mark or stored progress before a command runs.
 * run.config changes settings between script parts, and the assertions show the change applies at
 * the next command.
 */
package at.pelnolin.vystormpaddock;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import static at.pelnolin.vystormpaddock.TrainingJobsTest.RIDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Rules behind /paddock train, training sessions and the training menu. */
class TrainingRulesTest {
    /**
     * A single refusal text for each failed precondition, so the test counts how often it appears.
     */
    static final String REFUSED = "Ride your own adult animal in survival mode in a world that allows training.";

    /**
     * The player must be riding, since getVehicle is used without a check.
     */
    static void onVehicle(String player, String key, String value) {
        Bukkit.getPlayerExact(player).getVehicle().getPersistentDataContainer()
                .set(NamespacedKey.fromString(key), PersistentDataType.STRING, value);
    }

    @Test
    void onlyTheOwnerOnAnAdultNonPetInSurvivalInATrainingWorldMayTrain() {
        try (ServerRun run = new ServerRun()) {
            // The five refusals come from alice not riding, trusted bob on alice's horse, the baby
            // horse, creative mode and the disabled world; the region flag gives the core message
            // instead, while status still answers.
            List<String> printed = run.expect(RIDER + """

                    join bob
                    alice: /paddock trust bob
                    dismount alice
                    alice: /paddock train ride
                    mount bob #1
                    bob: /paddock train ride
                    spawn horse 5 64 0 world baby
                    tame alice #2
                    mount alice #2
                    alice: /paddock train ride
                    dismount alice
                    dismount bob
                    mount alice #1
                    gamemode alice creative
                    alice: /paddock train ride
                    gamemode alice survival
                    settings VystormPaddock training-disabled-worlds WORLD
                    alice: /paddock train ride
                    settings VystormPaddock training-disabled-worlds -
                    flag world horse-training deny
                    alice: /paddock train ride
                    alice: /paddock train status
                    flag world horse-training allow
                    alice: /paddock train gallop
                    perm alice vystormpaddock.train false
                    alice: /paddock train ride""",
                    REFUSED, REFUSED, REFUSED, REFUSED, REFUSED, "[core] Horse training: not allowed here.",
                    "[alice] Speed 0/5", "Usage: /paddock train [ride|jump|status|stop]", "[alice] You do not have permission.");
            // None of these attempts may start a session.
            ServerRun.none(printed, "training started");
            // A pet of the pets plug-in is refused even to its owner.
            onVehicle("alice", "vystormpets:pet_id", "p1");
            // The permission is set again without false before the jump command, so the refusal is
            // due to the pet mark.
            run.expect("perm alice vystormpaddock.train\nalice: /paddock train jump", REFUSED);
        }
    }

    @Test
    void sessionsEndOnBoundaryTeleportDismountTimeoutAndQuit() {
        try (ServerRun run = new ServerRun()) {
            // A denied flag ends the running session at the next tick; a teleport and a 40-block
            // walk both count as being teleported, and dismounting stops the session.
            run.expect(RIDER + """

                    alice: /paddock train ride
                    flag world horse-training deny
                    tick 5
                    flag world horse-training allow
                    alice: /paddock train ride
                    tp alice 3 64 5
                    alice: /paddock train ride
                    walk alice 3 64 40 5
                    alice: /paddock train ride
                    dismount alice
                    tick 5""",
                    "Training is not allowed here; training stopped.", "[alice] Speed 0/5",
                    "Training stopped because the animal was teleported.",
                    "Training stopped because the animal was teleported.", "[alice] Training stopped.");
            run.run("mount alice #1", "alice: /paddock train ride");
            PaddockPlugin plugin = (PaddockPlugin) ((PaddockBootstrap) Bukkit.getPluginManager()
                    .getPlugin("VystormPaddock")).fullPlugin();
            // Lines printed from here on belong to the timeout tick.
            int from = run.out.size();
            // A tick just over 600000 ms past now exceeds the ten-minute limit.
            plugin.training().tick(System.currentTimeMillis() + 600_001);
            assertEquals("[alice] Training ended after ten minutes.", run.out.get(from));
            // Quitting with a session running prints no stop message, even after rejoining and
            // ticking.
            List<String> printed = run.run("alice: /paddock train ride", "quit alice", "join alice", "tick 5");
            ServerRun.none(printed, "Training stopped");
        }
    }

    @Test
    void jumpsAreJudgedAtLandingWithThrottledHints() throws Exception {
        // Height is checked first, so 0.59 fails despite a distance of 9; 0.6 and 2 pass, and a
        // landing value of -1.01 fails.
        assertEquals("training-jump-height", AnimalTraining.jumpIssue(.59, 9, 0));
        assertEquals("training-jump-distance", AnimalTraining.jumpIssue(.6, 1.99, 0));
        assertEquals("training-jump-landing", AnimalTraining.jumpIssue(.6, 2, -1.01));
        assertNull(AnimalTraining.jumpIssue(.6, 2, 1));
        try (ServerRun run = new ServerRun()) {
            // Two clean jumps finish a level, so one counted jump shows as 1/2.
            run.config("jumps: 2");
            List<String> printed = run.expect(RIDER + """

                    alice: /paddock train jump
                    jump alice 0.3 3
                    tick 5
                    jump alice 1.2 1
                    tick 5
                    alice: /paddock train jump
                    jump alice 1.2 1
                    tick 5
                    walk alice 3 64 20 40
                    jump alice 1.2 3
                    tick 5""",
                    "[alice actionbar] Jump higher.", "Jump training started", "[alice actionbar] Jump farther.",
                    "[alice actionbar] Speed 0/5, jump 0/5. Riding 0/300 blocks, jumps 1/2, rest 0s.");
            // The second hint of the first session falls within 4 s of the first one.
            assertEquals(1, printed.stream().filter(l -> l.contains("Jump farther.")).count());
        }
    }

    @Test
    void aLevelRestsThenGoesOnUpToTheCapAndFollowsTheSettings() throws Exception {
        try (ServerRun run = new ServerRun()) {
            // One jump or 4 blocks finish a level, two levels are the cap, rest lasts one second
            // and each jump level adds 0.05.
            run.config("jumps: 1", "ride-metres: 4", "max-level: 2", "cooldown-seconds: 1", "jump-per-level: 0.05");
            run.expect(RIDER + """

                    alice: /paddock train jump
                    jump alice 1.2 3
                    tick 5""", "[alice] Level up! Speed 0/2, jump 1/2.", "rest 1s");
            // A jump during the rest does not count toward a level.
            ServerRun.none(run.run("jump alice 1.2 3", "tick 5"), "Level up");
            // After 1.1 s the rest ends, the next jump reaches 2/2, more jump training is refused
            // and ride training starts at 4 blocks; two levels add 0.1 to the base 0.7.
            run.expect("""
                    wait 1.1
                    tick 5
                    jump alice 1.2 3
                    tick 5
                    alice: /paddock train jump
                    alice: /paddock train ride
                    entity #1""",
                    "[alice] Rest is over; training goes on.", "[alice] Level up! Speed 0/2, jump 2/2.",
                    "[alice] This skill is already at the top level.", "rest 1s", "Ride training started: ride 4 blocks",
                    "JUMP_STRENGTH: 0.8 (base 0.7) [vystormpaddock_training_jump ADD_NUMBER 0.1");
            // A lower cap shrinks the bonus of stored levels at the next command.
            run.config("max-level: 1", "jump-per-level: 0.02");
            // The stored level 2 remains and shows as 2/1, but the bonus counts only one level:
            // 0.7 + 0.02 = 0.72.
            run.expect("alice: /paddock train status\nentity #1",
                    "Speed 0/1, jump 2/1", "JUMP_STRENGTH: 0.72 (base 0.7) [vystormpaddock_training_jump ADD_NUMBER 0.02");
        }
    }

    @Test
    void menuHidesCappedSkillsShowsStopAndRechecksOnClick() throws Exception {
        try (ServerRun run = new ServerRun()) {
            run.config("max-level: 1");
            run.run(RIDER.split("\n"));
            // Stored jump level 1 already equals the cap of 1, so the menu leaves out the jump
            // entry.
            onVehicle("alice", "vystormpaddock:training_v1", "1;0;0;0;1;0");
            // After dismounting, clicking ride is checked again and refused.
            List<String> printed = run.expect("""
                    alice: /paddock stable
                    panel alice click open-training
                    tick
                    inv alice
                    dismount alice
                    click alice 1
                    tick""", "[alice inv] Training", "slot 1: SADDLE \"ride\"", REFUSED);
            ServerRun.none(printed, "OAK_FENCE");
            ServerRun.none(printed, "training started");
        }
    }

    @Test
    void storedProgressIsCheckedAndCountedToTheTarget() {
        // The results show the order: ride blocks, jumps, speed level, jump level and rest end.
        // add takes ride-or-jump, the amount, the target, the cap, the time and the rest length.
        TrainingProgress p = new TrainingProgress(90, 0, 1, 0, 0);
        // 90 + 15 reaches the target of 100, so the blocks reset, the speed level goes from 1 to 2
        // and rest ends at 400 + 100 = 500.
        assertEquals(new TrainingProgress(0, 0, 2, 0, 500), p.add(true, 15, 100, 5, 400, 100));
        // 90 + 5 = 95 stays below the target and is only stored.
        assertEquals(new TrainingProgress(95, 0, 1, 0, 0), p.add(true, 5, 100, 5, 400, 100));
        // Adding nothing, or adding while the level already equals the cap of 1, returns the same
        // instance.
        assertSame(p, p.add(true, 0, 100, 5, 400, 100));
        assertSame(p, p.add(true, 50, 100, 1, 400, 100));
        TrainingProgress resting = new TrainingProgress(0, 3, 0, 0, 1000);
        // At time 999, before the rest end of 1000, the jump is ignored; at 1000 it counts and
        // jumps go from 3 to 4.
        assertSame(resting, resting.add(false, 1, 12, 5, 999, 0));
        assertEquals(4, resting.add(false, 1, 12, 5, 1000, 0).jumps());
        assertEquals(p, TrainingProgress.decode(p.encode()));
        // A missing value decodes to the shared EMPTY progress.
        assertSame(TrainingProgress.EMPTY, TrainingProgress.decode(null));
        // Rejected cases: an unknown version, too few fields, an out-of-range level, a non-number
        // and a trailing separator.
        for (String bad : List.of("2;0;0;0;0;0", "1;0;0;0;0", "1;0;0;11;0;0", "1;x;0;0;0;0", "1;0;0;0;0;0;"))
            assertThrows(IllegalArgumentException.class, () -> TrainingProgress.decode(bad), bad);
        try (ServerRun run = new ServerRun()) {
            run.run(RIDER.split("\n"));
            // A negative stored value is refused in game, logged as a warning and left unchanged
            // on the animal.
            onVehicle("alice", "vystormpaddock:training_v1", "1;-5;0;0;0;0");
            run.expect("alice: /paddock train ride\nentity #1",
                    "[alice] Training data of this animal could not be read.", "[WARNING] Training data retained",
                    "training_v1 = \"1;-5;0;0;0;0\"");
        }
    }
}
