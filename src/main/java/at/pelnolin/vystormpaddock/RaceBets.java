/*
 * Keeps in memory one pool-betting book per rider, where other players stake on whether the
 * rider's run BEATs a target time or MISSes it. A book is opened for a course and takes bets that
 * check or availability vet. lock freezes it with a target, and remove takes it out. The static
 * helpers turn a book and a finish time into an outcome, payouts or refunds, suspicion flags and
 * an audit line. The books live in a plain HashMap with no synchronization.
 */
package at.pelnolin.vystormpaddock;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

final class RaceBets {
    enum Side {
        BEAT, MISS
    }

    record Bet(UUID bettor, String name, Side side, double amount) {
    }

    static final class Book {
        /**
         * rider and course identify the book and bets keep placement order; target stays -1 until
         * lock sets it, and outcome treats a negative target as no target.
         */
        final UUID rider;
        final String riderName;
        final String course;
        final List<Bet> bets = new ArrayList<>();
        boolean locked;
        long target = -1L;

        Book(UUID rider, String riderName, String course) {
            this.rider = rider;
            this.riderName = riderName;
            this.course = course;
        }

        double pool() {
            return bets.stream().mapToDouble(Bet::amount).sum();
        }

        double pool(Side side) {
            return bets.stream().filter(b -> b.side() == side).mapToDouble(Bet::amount).sum();
        }

        boolean oneSided() {
            // Also true for a book with no bets at all.
            return pool(Side.BEAT) == 0 || pool(Side.MISS) == 0;
        }

        /** Payout per unit staked on a side: the whole pool after the cut over that side's pool;
         *  1.0 for a one-sided book, 0 for a side nobody bet on. */
        double odds(Side side, double cut) {
            double s = pool(side);
            // Example with cut 0.1, BEAT 30 and MISS 70: BEAT pays 100 × 0.9 / 30 = 3.0 per unit
            // and MISS about 1.29. Here the cut is used as given.
            return s <= 0 ? 0.0 : oneSided() ? 1.0 : pool() * (1 - cut) / s;
        }
    }

    private final Map<UUID, Book> books = new HashMap<>();

    Book book(UUID rider) {
        return books.get(rider);
    }

    Collection<Book> books() {
        // An immutable snapshot of the collection; the Book objects inside are the live ones.
        return List.copyOf(books.values());
    }

    /** Returns the rider's book, replacing one without bets that is locked or for another course. */
    Book open(UUID rider, String riderName, String course) {
        Book book = books.get(rider);
        // A book that already has bets is kept even if it is locked or for another course, so the
        // book returned can differ in course and lock state from what was asked; riderName is only
        // set on a new book.
        if (book != null && (book.locked || !book.course.equals(course)) && book.bets.isEmpty()) {
            book = null;
        }
        if (book == null) {
            book = new Book(rider, riderName, course);
            books.put(rider, book);
        }
        return book;
    }

    /** ok / full / twice / self / closed / amount. */
    String check(UUID rider, UUID bettor, double amount, double min, double max, int maxBets) {
        String available = availability(rider, bettor, maxBets);
        // closed, self and twice win over a bad amount, while for an open or full book a bad
        // amount reports "amount" first; a full book with amount NaN gives "amount".
        if (!available.equals("ok") && !available.equals("full")) {
            return available;
        }
        // Bounds are inclusive: with min 10 and max 100, both 10 and 100 pass and 9.99 fails, and
        // NaN or infinity always fail.
        return !Double.isFinite(amount) || amount < min || amount > max ? "amount" : available;
    }

    /**
     * Reasons that do not depend on the amount: closed, self, twice, full or ok.
     */
    String availability(UUID rider, UUID bettor, int maxBets) {
        Book book = books.get(rider);
        if (book == null || book.locked) {
            return "closed";
        }
        // Tested after the closed check, so a rider asking about their own locked book sees
        // "closed".
        if (rider.equals(bettor)) {
            return "self";
        }
        if (book.bets.stream().anyMatch(b -> b.bettor().equals(bettor))) {
            return "twice";
        }
        // maxBets counts bets, not bettors; with maxBets 0 every open book reports "full".
        return book.bets.size() >= maxBets ? "full" : "ok";
    }

    void place(UUID rider, Bet bet) {
        // Adds the bet with no checks, even to a locked book; a rider with no book gives a
        // NullPointerException.
        books.get(rider).bets.add(bet);
    }

    Book lock(UUID rider, long target) {
        Book book = books.get(rider);
        if (book == null) {
            return null;
        }
        // A book nobody bet on is dropped.
        if (book.bets.isEmpty()) {
            books.remove(rider);
            return null;
        }
        // The locked book stays in the map, so availability reports "closed" until remove or open
        // replaces it.
        book.locked = true;
        book.target = target;
        return book;
    }

    Book remove(UUID rider) {
        return books.remove(rider);
    }

    /** BEAT when the run finished under the target (any finish when there is no target); a negative
     *  time means no finish and is a MISS. */
    static Side outcome(long target, long millis) {
        // Example with target 60000: 59000 is BEAT, 60000 is MISS because equal is not under, and
        // -1 is MISS; with target -1, any non-negative time is BEAT.
        return millis < 0 ? Side.MISS : target < 0 || millis < target ? Side.BEAT : Side.MISS;
    }

    /** Pool-betting payouts: the whole pool (minus the cut) divided among the winners by stake;
     *  a one-sided pool refunds every stake. Floored to cents. Multiple bets per bettor sum up. */
    static Map<UUID, Double> payouts(List<Bet> bets, Side winner, double cut) {
        Map<UUID, Double> out = new LinkedHashMap<>();
        double pool = 0, winning = 0, losing = 0;
        for (Bet b : bets) {
            pool += b.amount();
            if (b.side() == winner) {
                winning += b.amount();
            } else {
                losing += b.amount();
            }
        }
        // With no stake on one side, each bettor gets their summed stakes back, with no cut and no
        // flooring.
        if (winning <= 0 || losing <= 0) {
            bets.forEach(b -> out.merge(b.bettor(), b.amount(), Double::sum));
            return out;
        }
        // The cut is clamped to 0..0.5. Example: pool 100, cut 0.1, winning side 40 with A 30 and
        // B 10, so share is 90; A gets floor(90 × 30 / 40 × 100) / 100 = 67.5 and B gets 22.5.
        // Flooring can leave the total a few cents below share.
        double share = pool * (1 - Math.clamp(cut, 0, 0.5));
        for (Bet b : bets) {
            if (b.side() == winner) {
                out.merge(b.bettor(), Math.floor(share * b.amount() / winning * 100) / 100.0, Double::sum);
            }
        }
        return out;
    }

    /**
     * Flags a winning MISS bet: "party" when sameParty is set, "abort" when the run did not finish,
     * otherwise empty.
     */
    static String suspicion(Bet bet, Side winner, long millis, boolean sameParty) {
        // Only winning MISS bets are flagged; BEAT bets and losing bets give empty.
        if (bet.side() != Side.MISS || winner != Side.MISS) {
            return "";
        }
        // "party" takes precedence over "abort".
        return sameParty ? "party" : millis < 0 ? "abort" : "";
    }

    /** One CSV line per bet; text fields go quoted. */
    static String logLine(long at, Book book, long millis, Side winner, Bet bet, double payout, String flag) {
        // Text fields are quoted with inner quotes doubled, and null becomes an empty quoted
        // field; the time stamp, numbers, sides and flag go unquoted.
        Function<String, String> q = s -> "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\"";
        return String.join(",",
                Instant.ofEpochMilli(at).toString(), q.apply(book.course), q.apply(book.riderName),
                Long.toString(book.target), Long.toString(millis), winner.name(),
                q.apply(bet.name()), bet.side().name(),
                String.format(Locale.ROOT, "%.2f", bet.amount()), String.format(Locale.ROOT, "%.2f", payout),
                flag);
    }

    /** Each bettor's stakes summed, for a book that will not settle. */
    static Map<UUID, Double> refunds(List<Bet> bets) {
        // Sums stakes per bettor in first-seen order, the same way the one-sided case of payouts
        // does.
        Map<UUID, Double> out = new LinkedHashMap<>();
        bets.forEach(b -> out.merge(b.bettor(), b.amount(), Double::sum));
        return out;
    }
}
