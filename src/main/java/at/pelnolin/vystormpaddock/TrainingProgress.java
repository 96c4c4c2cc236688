/*
 * Holds one animal's training state as an immutable value: riding units and jumps counted toward
 * the next level, the speed and jump levels, and when the current cooldown ends. encode and decode
 * round-trip it through a version-1 semicolon string, and add produces the next state. The compact
 * constructor validates every instance, including decoded ones.
 */
package at.pelnolin.vystormpaddock;

/**
 * Durable training counters, levels and the cooldown end. Absent storage means no training yet.
 */
record TrainingProgress(long riding, int jumps, int speedLevel, int jumpLevel, long cooldownUntil) {
    static final TrainingProgress EMPTY = new TrainingProgress(0, 0, 0, 0, 0);

    /** Rejects out-of-range values. */
    TrainingProgress {
        // Bounds are riding up to 10,000,000, jumps up to 10,000 and each level from 0 to 10;
        // cooldownUntil only has to be non-negative.
        if (riding < 0L || riding > 10_000_000L || jumps < 0 || jumps > 10_000
                || speedLevel < 0 || speedLevel > 10 || jumpLevel < 0 || jumpLevel > 10 || cooldownUntil < 0L) {
            throw new IllegalArgumentException("Invalid animal training progress");
        }
    }

    /**
     * Decodes and fully validates stored training progress.
     *
     * @param raw nullable persisted field
     * @return valid progress, or {@link #EMPTY} for a never-trained animal
     * @throws IllegalArgumentException when version, count, number format or range is invalid
     */
    static TrainingProgress decode(String raw) {
        if (raw == null) return EMPTY;
        // The -1 limit keeps trailing empty fields, so they count toward the six and are not
        // silently dropped.
        String[] fields = raw.split(";", -1);
        if (fields.length != 6 || !fields[0].equals("1")) throw new IllegalArgumentException("Unknown animal training data");
        // A bad number throws NumberFormatException, which is a subclass of
        // IllegalArgumentException, so it matches the documented throw.
        return new TrainingProgress(Long.parseLong(fields[1]), Integer.parseInt(fields[2]),
                Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Long.parseLong(fields[5]));
    }

    /** Encodes the complete durable training record. */
    String encode() {
        return "1;" + riding + ';' + jumps + ';' + speedLevel + ';' + jumpLevel + ';' + cooldownUntil;
    }

    /**
     * Adds progress toward the next level unless on cooldown or at the maximum level. Reaching the
     * target raises the level, resets the counter and starts the cooldown; surplus is discarded.
     */
    TrainingProgress add(boolean ride, long units, long target, int maxLevel, long now, long cooldownMillis) {
        int level = ride ? speedLevel : jumpLevel;
        // Zero or negative units, an active cooldown and a level already at the maximum all return
        // this unchanged.
        if (units <= 0L || now < cooldownUntil || level >= maxLevel) return this;
        // Example with target 100, jumps 90 and units 15: min(100, 105) = 100, so jumps reset to
        // 0, jumpLevel rises by one and the cooldown ends at now + cooldownMillis. With units 5,
        // jumps would become 95 and nothing else would change.
        long progress = Math.min(target, (ride ? riding : jumps) + units);
        boolean reached = progress >= target;
        return new TrainingProgress(
                ride ? (reached ? 0L : progress) : riding,
                ride ? jumps : (int) (reached ? 0L : progress),
                speedLevel + (ride && reached ? 1 : 0),
                jumpLevel + (!ride && reached ? 1 : 0),
                reached ? now + cooldownMillis : cooldownUntil);
    }
}
