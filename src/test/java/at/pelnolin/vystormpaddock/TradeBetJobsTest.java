/*
 * Drives betting, the payment ledger and animal trades through ServerRun scripts, using money and
 * balance lines to set and read funds. COURSE builds a three-point oval that alice rides on #1 and
 * funds three bettors. alice joining a race opens its book, moving off the start closes it, and
 * finishing, cancelling, stopping or leaving the flagged area settles it. payments.yml keeps held
 * stakes so they can be repaid after a restart, and an unreadable ledger pauses payments. Offers
 * move an animal to another player, with checks on price, funds, permissions and what happens to
 * the animal.
 */
package at.pelnolin.vystormpaddock;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bets, the payment ledger and trades, driven through the console. */
class TradeBetJobsTest {
    /** alice rides #1 on course oval (start 0 0, points 20 0 and 40 0); bob, carol, dave may bet. */
    static final String COURSE = """
            join alice op
            join bob
            join carol
            join dave
            spawn horse 0 64 0
            tame alice #1
            mount alice #1
            alice: /paddock course create oval
            walk alice 20 64 0 10
            alice: /paddock course point oval
            walk alice 40 64 0 10
            alice: /paddock course point oval
            walk alice 0 64 0 20
            money bob 100
            money carol 50
            money dave 5""";

    @Test
    void betErrorsFollowTheLimitsAndTheBook() {
        try (ServerRun run = new ServerRun()) {
            run.run(COURSE.split("\n"));
            // No book is open until alice joins, and she cannot bet on herself. Stakes must lie
            // between $10.00 and $1,000.00, and a side other than beat, miss or win shows usage.
            // dave's $5 cannot cover 20, and 12,5 is read as 12.50 with win booked as Beats. A
            // second bet from bob on the same rider is refused, and race-betting denied on the
            // world blocks carol.
            run.expect("""
                    bob: /paddock bet alice beat 20
                    alice: /paddock race join oval
                    alice: /paddock bet alice beat 20
                    bob: /paddock bet alice beat 9.99
                    bob: /paddock bet alice beat 1000.01
                    bob: /paddock bet alice sideways 20
                    dave: /paddock bet alice miss 20
                    bob: /paddock bet alice win 12,5
                    bob: /paddock bet alice miss 20
                    flag world race-betting deny
                    carol: /paddock bet alice miss 10
                    flag world race-betting allow""",
                    "[bob] Bets on alice are closed.", "[alice] You cannot bet on your own race.",
                    "[bob] Bet between $10.00 and $1,000.00.", "[bob] Bet between $10.00 and $1,000.00.",
                    "[bob] Usage: /paddock bet", "[dave] You do not have enough money.",
                    "[bob] You bet $12.50 that alice: Beats", "[bob] You already bet on alice.",
                    "[carol] [core] Race betting: not allowed here.");
            // Walking off the start closes the book, so a late bet is refused.
            run.expect("walk alice 10 64 0 5\ncarol: /paddock bet alice miss 10", "[carol] Bets on alice are closed.");
        }
        try (ServerRun run = new ServerRun("--no-economy")) {
            // Without an economy, bet stops before anything else is checked.
            run.expect("join bob\nbob: /paddock bet", "[bob] Betting needs an economy.");
        }
    }

    @Test
    void betsOnARaceThatPaysTheWinnersLessTheCutAndLogsTheBets() throws Exception {
        try (ServerRun run = new ServerRun()) {
            run.run(COURSE.split("\n"));
            // dave muted bet alerts. bob's 20 on beat and carol's 30 on miss pool $50, and a 5%
            // cut leaves $47.50 for the winning side. The odds are 47.50/20 = 2.38 and 47.50/30 =
            // 1.58. Finishing with no earlier best time counts as beat, so bob goes from 80 to
            // 127.50 and carol stays at 20.
            List<String> printed = run.expect("""
                    dave: /paddock alerts bets
                    join erin
                    tp erin 200 64 0
                    alice: /paddock race join oval
                    bob: /paddock bet alice beat 20
                    carol: /paddock bet alice miss 30
                    bob: /paddock bet
                    walk alice 40 64 0 20
                    tick 3
                    balance bob
                    balance carol""",
                    "[carol] alice is about to race oval. Bet whether they beat finish",
                    "[carol] You bet $30.00 that alice: Misses the target (odds 1.58).",
                    "[bob] alice on oval: pool $50.00, beat 2.38x, miss 1.58x",
                    "[alice] Bets are closed: 2 bets, pool $50.00.", "[bob] Bets on alice are closed. Pool: $50.00.",
                    "[bob] You won $47.50 on alice (oval) with a stake of $20.00.", "bob: $127.50", "carol: $20.00");
            assertTrue(printed.contains("[carol] You lost your stake of $30.00 on alice (oval)."));
            // Neither dave, who muted alerts, nor erin, teleported 200 blocks away, hears the book
            // open.
            ServerRun.none(printed, "[dave] alice is about");
            ServerRun.none(printed, "[erin] alice is about");
            // bet-log.csv starts with a header row, then has one row per bet. A target of -1 marks
            // a rider with no best time, and the flag column is empty here.
            List<String> log = Files.readAllLines(run.data("data/bet-log.csv"));
            assertEquals("time,course,rider,target_ms,run_ms,winner,bettor,side,amount,payout,flag", log.get(0));
            assertTrue(log.get(1).contains(",\"oval\",\"alice\",-1,") && log.get(1).endsWith(",BEAT,\"bob\",BEAT,20.00,47.50,"), log.get(1));
            // the rider now has a best time, which the next book names as the target
            run.expect("walk alice 0 64 0 20\nalice: /paddock race join oval",
                    "[bob] alice is about to race oval. Bet whether they beat 0:0");
        }
    }

    @Test
    void unfinishedRunsReviewAndCancelledRunsRefund() {
        try (ServerRun run = new ServerRun()) {
            run.run(COURSE.split("\n"));
            // Dismounting mid-run cancels the run, and the book settles as a miss marked abort.
            // carol's 30 becomes 47.50, and the rider is shown each bettor's result.
            run.expect("""
                    alice: /paddock race join oval
                    bob: /paddock bet alice beat 20
                    carol: /paddock bet alice miss 30
                    walk alice 10 64 0 5
                    dismount alice
                    tick""",
                    "[alice] Your run on oval was cancelled.",
                    "[alice] Bet review for oval / alice: carol (abort): 30.00 → 47.50 (+17.50)",
                    "[carol] You won $47.50");
            // Four ends without a finish each return bob's 20: stopping before the start,
            // horse-races denied while the race runs, switching betting off and on, and a server
            // stop. Only the wording of the message differs.
            run.expect("""
                    mount alice #1
                    walk alice 0 64 0 5
                    alice: /paddock race join oval
                    bob: /paddock bet alice beat 20
                    alice: /paddock race stop
                    alice: /paddock race join oval
                    bob: /paddock bet alice beat 20
                    flag world horse-races deny
                    tick 10
                    flag world horse-races allow
                    alice: /paddock race join oval
                    bob: /paddock bet alice beat 20
                    settings VystormPaddock betting.enabled false
                    settings VystormPaddock betting.enabled true
                    alice: /paddock race stop
                    alice: /paddock race join oval
                    bob: /paddock bet alice beat 20
                    stop""",
                    "[bob] Your bet on alice (oval) was refunded: $20.00.",
                    "[bob] The race on oval left the racing area; your stake of $20.00 was returned",
                    "[bob] Your stake of $20.00 on alice (oval) was returned: $20.00.",
                    "[bob] Your stake of $20.00 on alice (oval) was returned: $20.00.");
        }
    }

    @Test
    void betChoiceMenusLeadToAConfirmedBet() {
        // With panels off the race menu is a chest. Slot 49 opens betting, the head picks alice,
        // the second choice picks miss, and the name tag asks for a custom stake, answered 15 and
        // confirmed in a dialog.
        try (ServerRun run = new ServerRun("--no-panels")) {
            run.run(COURSE.split("\n"));
            run.expect("""
                    alice: /paddock race join oval
                    bob: /paddock race
                    click bob 49
                    tick
                    inv bob
                    click bob 0
                    tick
                    click bob 1
                    tick
                    inv bob
                    click bob 2
                    tick
                    answer bob 15
                    answer bob yes""",
                    "slot 0: PLAYER_HEAD \"alice (oval)\"", "[bob inv] Stake", "slot 0: GOLD_NUGGET \"10\"",
                    "slot 1: GOLD_NUGGET \"1000\"", "slot 2: NAME_TAG \"Stake\"",
                    "[bob dialog] Please confirm: Bet 15 that alice: Misses the target?",
                    "[bob] You bet $15.00 that alice: Misses the target");
        }
        // Without dialogs the custom stake button only prints the bet usage. The 10 stake from
        // slot 0 then leads to a chest confirmation with a lime dye at slot 0.
        try (ServerRun run = new ServerRun("--no-panels", "--no-dialogs")) {
            run.run(COURSE.split("\n"));
            run.expect("""
                    alice: /paddock race join oval
                    bob: /paddock race
                    click bob 49
                    tick
                    click bob 0
                    tick
                    click bob 0
                    tick
                    click bob 2
                    tick
                    click bob 0
                    tick
                    inv bob
                    click bob 0
                    tick""",
                    "[bob] Usage: /paddock bet", "slot 0: LIME_DYE \"Bet 10 that alice: Beats the target?\"",
                    "[bob] You bet $10.00 that alice: Beats the target");
        }
    }

    @Test
    void aStakeHeldAtAStopIsPaidBackAfterRestart() throws Exception {
        try (ServerRun run = new ServerRun()) {
            // carol quits so that her repayment has to wait until she joins again.
            run.run("join alice", "join bob", "join carol", "quit carol", "money bob 80");
            // the ledger as a crash leaves it: stakes withdrawn and HELD for a race that never ended
            String rows = "";
            // Each row is keyed by a fresh random id and holds a 20 stake withdrawn from the
            // player and HELD for alice on oval. receipt names the message sent when the stake is
            // returned.
            for (String player : List.of("bob", "carol"))
                rows += java.util.UUID.randomUUID() + ":\n"
                        + "  player: " + StandInServer.uuidOf(player) + "\n  rider: " + StandInServer.uuidOf("alice")
                        + "\n  course: oval\n  stake: 20.0\n  amount: 20.0\n  provider: StandInEconomy\n  state: HELD\n"
                        + "  receipt: bet.returned\n  operation: withdraw stake or price\n  updated-at: 1\n";
            Files.writeString(run.data("payments.yml"), rows);
            // After the restart and one tick, bob gets his 20 back, from 80 to 100. Offline carol
            // is told when she rejoins, and the ledger is left blank.
            run.expect("restart\ntick\nbalance bob\njoin carol",
                    "[bob] Your stake of $20.00 on alice (oval) was returned: $20.00.", "bob: $100.00",
                    "[carol] Your stake of $20.00 on alice (oval) was returned: $20.00.");
            assertTrue(Files.readString(run.data("payments.yml")).isBlank());
            // An entry with only a stake cannot be read, so at startup the ledger reports that
            // payments are paused, and accepting a trade afterwards ends in a general error.
            Files.writeString(run.data("payments.yml"), "broken:\n  stake: 0\n");
            run.expect("""
                    restart
                    spawn horse 3 64 0
                    tame alice #1
                    look alice #1
                    alice: /paddock offer bob 10
                    bob: /paddock accept""",
                    "[SEVERE] Payments paused.", "[bob] Something went wrong. Please try again later.");
        }
    }

    @Test
    void offersAnimalsForFreeAndForMoney() {
        try (ServerRun run = new ServerRun()) {
            // bob's $10 cannot cover 25. After funding, bob buys even though alice is offline, and
            // his purchase ends carol's free offer of the same horse. bob goes from 100 to 75,
            // alice from 0 to 25, #1's owner becomes bob, and alice hears of the sale when she
            // rejoins.
            run.expect("""
                    join alice
                    join bob
                    join carol
                    spawn horse 3 64 0
                    tame alice #1
                    look alice #1
                    alice: /paddock offer bob 25
                    alice: /paddock offer carol
                    money bob 10
                    bob: /paddock accept
                    money bob 100
                    quit alice
                    bob: /paddock accept
                    balance bob
                    balance alice
                    entity #1
                    join alice""",
                    "[alice] You offered Horse to bob for $25.00.",
                    "[bob] alice offers you Horse (Horse) for $25.00. The offer ends in 120 seconds. [Accept] [Decline] {click: /paddock accept",
                    "[alice] You offered Horse to carol for free.", "[bob] You cannot afford $25.00.",
                    "[carol] Horse is no longer available.", "[bob] You bought Horse from alice for $25.00.",
                    "{click: /paddock herd track ",
                    "bob: $75.00", "alice: $25.00", "owner: bob", "[alice] You sold Horse to bob for $25.00.");
            // The buyer gets a herd file, and the purchase message links to herd tracking.
            assertTrue(Files.exists(run.data("herd/" + StandInServer.uuidOf("bob") + ".yml")));
        }
    }

    @Test
    void offerMistakesAndDeclines() {
        try (ServerRun run = new ServerRun("--no-economy")) {
            // Without an economy, each refusal is met in turn: an unknown name, a recipient
            // without trade, a recipient without use, oneself, a price with three decimals, and
            // any nonzero price. bob cannot offer alice's horse. A decline with a wrong id counts
            // as expired, a plain decline tells both sides, and nothing is then left to accept.
            run.expect("""
                    join alice
                    join bob
                    join carol
                    perm carol vystormpaddock.use false
                    perm bob vystormpaddock.trade false
                    spawn horse 3 64 0
                    spawn horse 4 64 1
                    tame alice #1
                    tame bob #2
                    look alice #1
                    alice: /paddock offer nobody
                    alice: /paddock offer bob
                    alice: /paddock offer carol
                    alice: /paddock offer alice
                    perm bob vystormpaddock.trade
                    alice: /paddock offer bob 1.234
                    alice: /paddock offer bob 5
                    look bob #1
                    bob: /paddock offer alice
                    alice: /paddock offer bob
                    bob: /paddock decline 123
                    bob: /paddock decline
                    bob: /paddock accept""",
                    "[alice] nobody is not online.", "[alice] bob is not allowed to trade animals.",
                    "[alice] carol may not own animals.", "[alice] You cannot trade with yourself.",
                    "[alice] The price must be a number of 0 or more.", "[alice] Paid trades need an economy; offer it for 0.",
                    "[bob] This animal belongs to alice.", "[bob] alice offers you Horse",
                    "[bob] That offer has expired or changed.", "[bob] You declined Horse.",
                    "[alice] bob declined Horse.", "[bob] You have no open offer.");
        }
    }

    @Test
    void offersEndWhenTheAnimalDiesIsStoredOrReleased() {
        try (ServerRun run = new ServerRun()) {
            // Each of the three horses is offered to bob and then killed, stored or released after
            // confirming. Each end tells bob the horse is no longer available, so accept finds no
            // open offer.
            run.expect("""
                    join alice
                    join bob
                    spawn horse 3 64 0
                    spawn horse 4 64 1
                    spawn horse 4 64 -1
                    tame alice #1
                    tame alice #2
                    tame alice #3
                    look alice #1
                    alice: /paddock offer bob
                    kill #1
                    look alice #2
                    alice: /paddock offer bob
                    alice: /paddock store
                    look alice #3
                    alice: /paddock offer bob
                    alice: /paddock release
                    answer alice yes
                    bob: /paddock accept""",
                    "[bob] Horse is no longer available.", "[alice] Horse died",
                    "[bob] Horse is no longer available.", "[alice] Horse is now in your stable",
                    "[bob] Horse is no longer available.", "[alice] You released Horse.",
                    "[bob] You have no open offer.");
        }
    }
}
