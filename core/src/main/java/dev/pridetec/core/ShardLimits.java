/*
 * Caps shard spawning strictly below the configured limit and gives lifetime as centre plus
 * variation, rejecting centres outside 1–1200 and variations outside 0–14.
 */
package dev.pridetec.core;

/** Limits on shard count and lifetime. */
public final class ShardLimits {
    public static boolean canSpawn(int activeShards, int configuredLimit) {
        return activeShards < configuredLimit;
    }

    public static int lifetime(int centre, int variation) {
        if (centre < 1 || centre > 1200 || variation < 0 || variation > 14)
            throw new IllegalArgumentException("Invalid shard lifetime");
        return centre + variation;
    }

    private ShardLimits() {}
}
