/*
 * Keeps the ledger of bet payments keyed by a random id and persists it as a YAML file with one
 * section per id holding the bet's fields. Every change copies the current map, edits the copy and
 * writes the whole copy through the atomic file writer. Only then is the copy swapped in, so an
 * IOException during the write leaves the in-memory entries unchanged. A bet starts in REVIEW when
 * prepared and becomes HELD through held or state. settle, recover or tradeRefund then move it to
 * DUE with the amount owed and a receipt label. An absent file gives an empty ledger.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Bet payments, kept in a YAML file that is rewritten on every change before the in-memory
 * entries are replaced.
 */
final class Payments {
    /**
     * REVIEW  a prepared or reviewed bet; settlement skips it.
     * HELD    a bet waiting for its race; settle() and recover() turn it into DUE.
     * DUE     an amount owed to the player.
     * CREDITED
     */
    enum State {
        REVIEW, HELD, DUE, CREDITED
    }

    /**
     * stake is what was bet and amount what is currently held or owed; receipt is a short label
     * such as "bet.lost", operation a free-text label, and updatedAt the epoch millis of the last
     * change.
     */
    record Entry(UUID player, UUID rider, String course, double stake, double amount,
                 String provider, State state, String receipt, String operation, long updatedAt) {
        /**
         * Keeps player, rider, course, stake, provider and operation; only state, amount and
         * receipt are replaced, and the current time is stamped.
         */
        Entry change(State state, double amount, String receipt) {
            return new Entry(player, rider, course, stake, amount, provider, state, receipt,
                    operation, System.currentTimeMillis());
        }
    }

    private final Path file;
    private final AtomicFilesInterface files;
    /**
     * Always replaced as a whole and never edited in place; it starts empty, which is what an
     * absent file leaves.
     */
    private Map<UUID, Entry> entries = Map.of();

    /** Loads the stored entries; any malformed row fails the whole load. */
    Payments(Path file, AtomicFilesInterface files) throws IOException {
        this.file = file;
        this.files = files;
        if (Files.notExists(file)) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        Map<UUID, Entry> loaded = new LinkedHashMap<>();
        try {
            yaml.load(file.toFile());
            for (String id : yaml.getKeys(false)) {
                ConfigurationSection row = yaml.getConfigurationSection(id);
                // NaN as the default makes a missing stake or amount fail the finite checks below.
                double stake = row.getDouble("stake", Double.NaN);
                double amount = row.getDouble("amount", Double.NaN);
                // Stake must be positive and finite, and amount zero or more and finite; for
                // example a stake of 0 or an amount of -1 rejects the whole file, with the row id
                // as the message.
                if (stake <= 0 || !Double.isFinite(stake) || amount < 0 || !Double.isFinite(amount)
                        || !row.isString("provider") || !row.isString("receipt")
                        || !row.isString("course")) {
                    throw new IllegalArgumentException(id);
                }
                // A bad UUID in the key, player or rider, an unknown state name, or a key that is
                // not a section also throws here and is wrapped below; only operation has a
                // fallback, and a missing updated-at reads as 0.
                loaded.put(UUID.fromString(id),
                        new Entry(UUID.fromString(row.getString("player")),
                                UUID.fromString(row.getString("rider")),
                                row.getString("course"), stake, amount, row.getString("provider"),
                                State.valueOf(row.getString("state")), row.getString("receipt"),
                                row.getString("operation", "unknown"),
                                row.getLong("updated-at")));
            }
        } catch (Exception e) {
            throw new IOException("Cannot read " + file, e);
        }
        // The map is assigned only after every row has parsed, so a failed load never leaves a
        // partial ledger in memory.
        entries = loaded;
    }

    Map<UUID, Entry> entries() {
        // Returns an immutable copy, so callers cannot change the ledger except through the
        // methods that call write.
        return Map.copyOf(entries);
    }

    /** Records a new bet in REVIEW, with the stake as its amount, and returns its id. */
    UUID prepare(UUID player, UUID rider, String course, double stake, String provider) throws IOException {
        UUID id = UUID.randomUUID();
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        // amount starts equal to the stake, and the receipt starts as "bet.returned".
        next.put(id, new Entry(player, rider, course, stake, stake, provider, State.REVIEW,
                "bet.returned", "withdraw stake or price", System.currentTimeMillis()));
        write(next);
        return id;
    }

    /**
     * Puts a bet back to REVIEW under a new operation label, keeping amount and receipt; an
     * unknown id gives a null row and a NullPointerException before anything is written.
     */
    void review(UUID id, String operation) throws IOException {
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        Entry row = entries.get(id);
        next.put(id, new Entry(row.player, row.rider, row.course, row.stake, row.amount,
                row.provider, State.REVIEW, row.receipt, operation, System.currentTimeMillis()));
        write(next);
    }

    void state(UUID id, State state) throws IOException {
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        Entry row = entries.get(id);
        next.put(id, row.change(state, row.amount, row.receipt));
        write(next);
    }

    void tradeRefund(UUID id) throws IOException {
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        Entry row = entries.get(id);
        // Makes the full stake owed again, whatever the earlier amount was, with receipt
        // "trade-refunded".
        next.put(id, row.change(State.DUE, row.stake, "trade-refunded"));
        write(next);
    }

    void held(UUID id) throws IOException {
        state(id, State.HELD);
    }

    /**
     * Removing an unknown id still rewrites the file with the same content.
     */
    void remove(UUID id) throws IOException {
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        next.remove(id);
        write(next);
    }

    /**
     * Every HELD bet becomes DUE at its full stake with receipt "bet.returned"; with none HELD,
     * the file is not touched.
     */
    void recover() throws IOException {
        if (entries.values().stream().noneMatch(row -> row.state() == State.HELD)) {
            return;
        }
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        next.replaceAll((id, row) -> row.state() == State.HELD
                ? row.change(State.DUE, row.stake(), "bet.returned")
                : row);
        write(next);
    }

    void settle(UUID rider, String course, Map<UUID, Double> payouts, String receipt) throws IOException {
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        next.replaceAll((id, row) -> {
            // Only HELD bets on this rider and course are settled; rows in REVIEW, DUE or
            // CREDITED, or for other races, pass through unchanged.
            if (row.state() != State.HELD || !row.rider.equals(rider) || !row.course.equals(course)) {
                return row;
            }
            // A player missing from payouts gets 0 and the receipt "bet.lost"; for example,
            // payouts {A: 12.5} leaves A due 12.5 with the given receipt and every other matching
            // bettor due 0.
            double amount = payouts.getOrDefault(row.player(), 0.0);
            return row.change(State.DUE, amount, amount > 0 ? receipt : "bet.lost");
        });
        write(next);
    }

    /**
     * The YAML is built from scratch out of next, so ids dropped from the map also vanish from the
     * file.
     */
    private void write(Map<UUID, Entry> next) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        next.forEach((id, row) -> {
            ConfigurationSection section = yaml.createSection(id.toString());
            section.set("player", row.player.toString());
            section.set("rider", row.rider.toString());
            section.set("course", row.course);
            section.set("stake", row.stake);
            section.set("amount", row.amount);
            section.set("provider", row.provider);
            section.set("state", row.state.name());
            section.set("receipt", row.receipt);
            section.set("operation", row.operation);
            section.set("updated-at", row.updatedAt);
        });
        files.write(file, yaml);
        entries = next;
    }
}
