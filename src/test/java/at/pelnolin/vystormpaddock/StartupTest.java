/*
 * Boots the plugin and checks that the start output has no severe entry or exception, then runs a
 * claim through the console. bob is refused when he tries to claim alice's tamed horse, and info
 * shows alice as its owner.
 */
package at.pelnolin.vystormpaddock;


import org.junit.jupiter.api.Test;

class StartupTest {
    @Test
    void startsAndClaimsThroughTheConsole() {
        try (ServerRun run = new ServerRun()) {
            // run.out already holds the startup output before any script runs.
            ServerRun.none(run.out, "[SEVERE]");
            ServerRun.none(run.out, "Exception");
            run.expect("""
                    join alice op
                    spawn horse 3 64 0
                    tame alice #1
                    join bob
                    perm bob vystormpaddock.use
                    look bob #1
                    bob: /paddock claim
                    look alice #1
                    alice: /paddock info""",
                    "[alice] You claimed Horse.", "[bob] This animal belongs to alice.", "[alice] Horse - owner: alice");
        }
    }
}
