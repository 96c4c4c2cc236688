/*
 * Checks the betting book, payout arithmetic, payment ledger and trade offers by calling their
 * classes directly, with only a temporary directory for the ledger file. A single RaceBets book is
 * driven through open, check, place and lock. Its static outcome, payouts, refunds, suspicion and
 * logLine helpers are then fed fixed bets. Payments is rebuilt on the same file to show what a
 * restart reloads, and its writer is swapped for one that throws. TradeOffers gets explicit clock
 * values in peek and take, so expiry is tested without waiting.
 */
package at.pelnolin.vystormpaddock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under bets, the payment ledger and trade offers. */
class TradeBetRulesTest {
    /**
     * Fresh ids on each run; RIDER owns the book and also serves as a third bettor in the payout
     * cases.
     */
    static final UUID RIDER = UUID.randomUUID(), A = UUID.randomUUID(), B = UUID.randomUUID();

    @Test
    void bookChecksAnswerInTheirOrder() {
        RaceBets bets = new RaceBets();
        // Before open there is no book, so even a valid stake is closed. After the bettor come the
        // stake, the lowest and highest allowed stake and the most bets the book may hold, as the
        // later cases show.
        assertEquals("closed", bets.check(RIDER, A, 20, 10, 100, 2));
        bets.open(RIDER, "alice", "oval");
        assertEquals("self", bets.check(RIDER, RIDER, 20, 10, 100, 2));
        // 9.99 is below the minimum of 10 and NaN fails the range test too; 10 and 100 pass, so
        // both bounds are inclusive.
        assertEquals("amount", bets.check(RIDER, A, 9.99, 10, 100, 2));
        assertEquals("amount", bets.check(RIDER, A, Double.NaN, 10, 100, 2));
        assertEquals("ok", bets.check(RIDER, A, 10, 10, 100, 2));
        assertEquals("ok", bets.check(RIDER, A, 100, 10, 100, 2));
        bets.place(RIDER, new RaceBets.Bet(A, "a", RaceBets.Side.BEAT, 30));
        // A already holds a bet, so twice is reported even though 1000 is also out of range.
        assertEquals("twice", bets.check(RIDER, A, 1000, 10, 100, 2));
        // With a limit of one bet the single placed bet fills the book, yet the next line's
        // out-of-range stake reports amount, so the stake is judged before the limit.
        assertEquals("full", bets.check(RIDER, B, 20, 10, 100, 1));
        assertEquals("amount", bets.check(RIDER, B, 200, 10, 100, 1));
        // a book with bets survives reopening for another course; locking sets the target
        assertEquals("oval", bets.open(RIDER, "alice", "hill").course);
        RaceBets.Book book = bets.lock(RIDER, 60_000);
        assertTrue(book.locked);
        assertEquals(60_000, book.target);
        // Once locked the book answers closed, ahead of the self check.
        assertEquals("closed", bets.check(RIDER, RIDER, 20, 10, 100, 2));
        // an empty book is dropped on lock, and an empty locked one is replaced on open
        RaceBets other = new RaceBets();
        other.open(B, "bob", "oval");
        // A book with no bets yields null from lock and is gone afterwards.
        assertNull(other.lock(B, 1));
        assertNull(other.book(B));
    }

    @Test
    void outcomesOddsAndPayouts() {
        // Only a strictly lower second value beats 60000; the -1 rows pin how -1 is treated on
        // each side.
        assertEquals(RaceBets.Side.BEAT, RaceBets.outcome(60_000, 59_999));
        assertEquals(RaceBets.Side.MISS, RaceBets.outcome(60_000, 60_000));
        assertEquals(RaceBets.Side.MISS, RaceBets.outcome(-1, -1));
        assertEquals(RaceBets.Side.BEAT, RaceBets.outcome(-1, 5));
        List<RaceBets.Bet> bets = List.of(new RaceBets.Bet(A, "a", RaceBets.Side.BEAT, 30),
                new RaceBets.Bet(B, "b", RaceBets.Side.BEAT, 10),
                new RaceBets.Bet(RIDER, "c", RaceBets.Side.MISS, 60));
        // The pool of 100 less a 10 % cut leaves 90 for the BEAT stakes of 30 and 10: A gets 30/40
        // × 90 = 67.5, B gets 10/40 × 90 = 22.5.
        assertEquals(Map.of(A, 67.5, B, 22.5), RaceBets.payouts(bets, RaceBets.Side.BEAT, 0.1));
        // the cut is clamped to one half, and a third of a cent is floored
        assertEquals(Map.of(RIDER, 50.0), RaceBets.payouts(bets, RaceBets.Side.MISS, 0.8));
        // With no cut, 100 split as 10/30 and 20/30 gives 33.333… and 66.666…, both floored to the
        // cent.
        assertEquals(Map.of(A, 33.33, B, 66.66), RaceBets.payouts(List.of(new RaceBets.Bet(A, "a", RaceBets.Side.BEAT, 10),
                new RaceBets.Bet(B, "b", RaceBets.Side.BEAT, 20), new RaceBets.Bet(RIDER, "c", RaceBets.Side.MISS, 70)),
                RaceBets.Side.BEAT, 0));
        // one-sided: stakes back with no cut; refunds sum per bettor
        assertEquals(Map.of(A, 30.0, B, 10.0), RaceBets.payouts(bets.subList(0, 2), RaceBets.Side.MISS, 0.1));
        // A's two stakes of 30 and 20 come back as one entry of 50.
        assertEquals(Map.of(A, 50.0), RaceBets.refunds(List.of(bets.get(0), new RaceBets.Bet(A, "a", RaceBets.Side.MISS, 20))));
        RaceBets.Book book = new RaceBets.Book(RIDER, "alice", "oval");
        book.bets.addAll(bets);
        // BEAT odds are the pool after the cut over the BEAT stakes: 90 / 40 = 2.25.
        assertEquals(100 * 0.9 / 40, book.odds(RaceBets.Side.BEAT, 0.1), 1e-9);
        book.bets.remove(2);
        assertTrue(book.oneSided());
        // With only BEAT stakes left, that side is quoted at 1.0, stake back, and the empty side
        // at 0.0.
        assertEquals(1.0, book.odds(RaceBets.Side.BEAT, 0.1));
        assertEquals(0.0, book.odds(RaceBets.Side.MISS, 0.1));
    }

    @Test
    void suspiciousWinsAndTheLogLine() {
        RaceBets.Bet miss = new RaceBets.Bet(A, "Jo \"J\"", RaceBets.Side.MISS, 10);
        // A winning MISS bet with -1 as the third argument is flagged party or abort by the last
        // flag; with 5000 there, or on a BEAT bet, nothing is flagged.
        assertEquals("party", RaceBets.suspicion(miss, RaceBets.Side.MISS, -1, true));
        assertEquals("abort", RaceBets.suspicion(miss, RaceBets.Side.MISS, -1, false));
        assertEquals("", RaceBets.suspicion(miss, RaceBets.Side.MISS, 5000, false));
        assertEquals("", RaceBets.suspicion(new RaceBets.Bet(A, "a", RaceBets.Side.BEAT, 10), RaceBets.Side.BEAT, -1, true));
        RaceBets.Book book = new RaceBets.Book(RIDER, "alice", "oval");
        // Time 0 prints as the epoch instant, text fields are quoted with inner quotes doubled,
        // amounts get two decimals and the flag ends the row.
        assertEquals("1970-01-01T00:00:00Z,\"oval\",\"alice\",-1,-1,MISS,\"Jo \"\"J\"\"\",MISS,10.00,25.50,abort",
                RaceBets.logLine(0, book, -1, RaceBets.Side.MISS, miss, 25.5, "abort"));
    }

    @Test
    void stakeAmountsForTheMenuAndCompletion() {
        // With nothing typed the menu offers the minimum and maximum; typed text keeps only
        // amounts that begin with it, so 100 leaves 1000.
        assertEquals(List.of("10", "1000"), PaddockPlugin.betAmounts(10, 1000, ""));
        assertEquals(List.of("1000"), PaddockPlugin.betAmounts(10, 1000, "100"));
        // A minimum of 0 is raised to 0.01, fractional values get two decimals and null counts as
        // nothing typed.
        assertEquals(List.of("0.01", "2.50"), PaddockPlugin.betAmounts(0, 2.5, null));
        // When the minimum exceeds the maximum, only the minimum is offered.
        assertEquals(List.of("50"), PaddockPlugin.betAmounts(50, 20, ""));
    }

    @Test
    void ledgerMovesStakesThroughItsStates(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("payments.yml");
        // The lambda performs each save, which lets later cases substitute a writer that fails.
        Payments ledger = new Payments(file, (path, yaml) -> yaml.save(path.toFile()));
        // A new entry starts in REVIEW and is marked held before settle treats it as a live stake.
        UUID held = ledger.prepare(A, RIDER, "oval", 20, "eco");
        assertEquals(Payments.State.REVIEW, ledger.entries().get(held).state());
        ledger.held(held);
        UUID loser = ledger.prepare(B, RIDER, "oval", 10, "eco");
        ledger.held(loser);
        UUID otherRace = ledger.prepare(B, RIDER, "hill", 5, "eco");
        ledger.held(otherRace);
        // Settling the oval race pays the mapped winner, marks the other held oval stake lost at 0
        // and leaves the hill stake held.
        ledger.settle(RIDER, "oval", Map.of(A, 28.5), "bet.won");
        assertEquals(List.of(Payments.State.DUE, 28.5, "bet.won"), row(ledger, held));
        assertEquals(List.of(Payments.State.DUE, 0.0, "bet.lost"), row(ledger, loser));
        assertEquals(Payments.State.HELD, ledger.entries().get(otherRace).state());
        // a restart finds the rows again, and the still HELD stake becomes due in full
        Payments again = new Payments(file, (path, yaml) -> yaml.save(path.toFile()));
        // recover on the reloaded ledger turns the leftover held hill stake into a full refund of
        // 5.
        again.recover();
        assertEquals(List.of(Payments.State.DUE, 5.0, "bet.returned"), row(again, otherRace));
        assertEquals(List.of(Payments.State.DUE, 28.5, "bet.won"), row(again, held));
        again.review(held, "credit");
        // After review with credit, tradeRefund sets the won entry's amount back to its stake of
        // 20.
        again.tradeRefund(held);
        assertEquals(List.of(Payments.State.DUE, 20.0, "trade-refunded"), row(again, held));
        again.remove(held);
        // A fresh ledger on the same file lacks the removed row, so remove is written to disk.
        assertFalse(new Payments(file, (path, yaml) -> yaml.save(path.toFile())).entries().containsKey(held));
        // a failed write leaves the ledger as it was; a bad row fails the whole load
        Payments broken = new Payments(file, (path, yaml) -> { throw new IOException("disk full"); });
        // The failing writer makes remove throw, and the entry is still listed afterwards.
        assertThrows(IOException.class, () -> broken.remove(loser));
        assertTrue(broken.entries().containsKey(loser));
        // One malformed row makes the constructor throw rather than load the rest.
        Files.writeString(file, "x:\n  stake: 0\n");
        assertThrows(IOException.class, () -> new Payments(file, (path, yaml) -> yaml.save(path.toFile())));
    }

    /**
     * Gathers state, amount and receipt so a single assertion compares all three.
     */
    static List<Object> row(Payments ledger, UUID id) {
        Payments.Entry entry = ledger.entries().get(id);
        return List.of(entry.state(), entry.amount(), entry.receipt());
    }

    @Test
    void offersExpireMatchAndParsePrices() {
        TradeOffers offers = new TradeOffers();
        UUID horse = UUID.randomUUID();
        // The last argument acts as the expiry: peek at 1000 still finds the offer, at 1001 it
        // does not.
        TradeOffers.Offer offer = new TradeOffers.Offer(A, "a", B, horse, "Horse", 0, 1000);
        offers.put(offer);
        assertTrue(offers.peek(B, 1000).isPresent());
        assertTrue(offers.peek(B, 1001).isEmpty());
        // take with an id succeeds only when the id matches the stored offer's id.
        assertTrue(offers.take(B, 10, "other-id").isEmpty());
        assertEquals(offer, offers.take(B, 10, offer.id().toString()).orElseThrow());
        offers.restore(offer);
        TradeOffers.Offer newer = new TradeOffers.Offer(A, "a", B, horse, "Horse", 5, 2000);
        offers.put(newer);
        // A newer offer for the same recipient replaces the earlier one, and restoring the old one
        // afterwards does not displace it.
        offers.restore(offer);
        assertEquals(newer, offers.peek(B, 0).orElseThrow());
        // forgetAnimal returns the offers it removed for that animal.
        assertEquals(List.of(newer), offers.forgetAnimal(horse));
        assertTrue(offers.peek(B, 0).isEmpty());
        // taking clears an expired offer
        offers.put(offer);
        // take without an id at 5000, past the expiry of 1000, finds nothing and drops the stale
        // offer, so peek at 0 is empty too.
        assertTrue(offers.take(B, 5000).isEmpty());
        assertTrue(offers.peek(B, 0).isEmpty());

        // Missing or blank text is a price of 0; surrounding spaces are trimmed and a comma works
        // as the decimal mark.
        assertEquals(0d, TradeOffers.price(null));
        assertEquals(0d, TradeOffers.price(" "));
        assertEquals(12.5, TradeOffers.price(" 12,50 "));
        // More than two decimals fail even when the extra digit is 0; negatives, words and values
        // past the upper limit also give null.
        assertNull(TradeOffers.price("1.234"));
        assertNull(TradeOffers.price("1.230"));
        assertNull(TradeOffers.price("-1"));
        assertNull(TradeOffers.price("ten"));
        assertNull(TradeOffers.price("1000000000000.01"));
    }
}
