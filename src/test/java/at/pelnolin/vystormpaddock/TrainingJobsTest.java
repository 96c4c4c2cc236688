/*
 * Drives the training command and the training menu through a scripted server console and matches
 * expected fragments in the printed lines. RIDER is the shared setup script, also imported by
 * TrainingRulesTest, that leaves alice riding her own tamed horse.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Jobs 20, 34 and 43 through the console. */
class TrainingJobsTest {
    static final String RIDER = """
            join alice
            spawn horse 3 64 0
            tame alice #1
            mount alice #1""";

    @Test
    void trainCommandShowsStatusAndStartsAndStops() {
        try (ServerRun run = new ServerRun()) {
            run.expect(RIDER + """

                    alice: /paddock train
                    alice: /paddock train ride
                    alice: /paddock train stop""",
                    "[alice] Speed 0/5, jump 0/5. Riding 0/300 blocks, jumps 0/12, rest 0s.",
                    "[alice] Ride training started: ride 300 blocks on the ground.",
                    "[alice] Training stopped.");
        }
    }

    @Test
    void ridingOnTheGroundRaisesSpeedThroughAModifier() throws IOException {
        try (ServerRun run = new ServerRun()) {
            // With a target of 10 blocks, the first 6 blocks of riding are reported as 6/10 and
            // the next 6 finish a level.
            run.config("ride-metres: 10", "speed-per-level: 0.01");
            run.expect(RIDER + """

                    alice: /paddock train ride
                    walk alice 3 64 6 30
                    alice: /paddock train status
                    walk alice 3 64 12 30
                    entity #1""",
                    "Riding 6/10 blocks",
                    "[alice] Level up! Speed 1/5, jump 0/5.",
                    "MOVEMENT_SPEED: 0.235 (base 0.225) [vystormpaddock_training_speed ADD_NUMBER 0.01",
                    "vystormpaddock:training_v1 = \"1;0;0;1;0;");
        }
    }

    @Test
    void trainingMenuStartsAndStopsFromItsEntries() {
        // Without panels, the training menu is reached by clicking slot 51 of the stable
        // inventory.
        try (ServerRun run = new ServerRun("--no-panels")) {
            run.expect(RIDER + """

                    alice: /paddock stable
                    click alice 51
                    tick
                    inv alice
                    click alice 2
                    tick
                    inv alice
                    click alice 1
                    tick""",
                    "[alice inv] Training", "slot 0: BOOK \"Speed 0/5, jump 0/5.", "slot 1: SADDLE \"ride\"",
                    "slot 2: OAK_FENCE \"jump\"",
                    "[alice] Jump training started: make 12 clean jumps.", "slot 1: BARRIER \"stop\"",
                    "[alice] Training stopped.");
        }
    }
}
