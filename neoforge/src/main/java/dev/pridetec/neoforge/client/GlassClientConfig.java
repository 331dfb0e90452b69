/*
 * Builds the client config spec once in its static initializer, fixing the default and range of
 * each glass and shard display setting before SPEC is built.
 */
package dev.pridetec.neoforge.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only glass and shard display settings. */
public final class GlassClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue FROST;
    public static final ModConfigSpec.DoubleValue SHARD_AMOUNT;
    public static final ModConfigSpec.IntValue MAX_LIVE_SHARDS;
    public static final ModConfigSpec.IntValue SHARD_LIFETIME;
    static {
        // SPEC is built only after every define call, so it contains all four entries in
        // definition order.
        var b = new ModConfigSpec.Builder();
        FROST = b.comment("Damaged glass stays clear with white cracks regardless of this setting.")
                .define("frostedDamagedGlass", true);
        SHARD_AMOUNT = b.comment("Shard count multiplier; higher values show more flying shards.")
                .defineInRange("shardAmount", 1.0, 0.0, 2.0);
        // 0 is allowed; the cap can go as high as 4096.
        MAX_LIVE_SHARDS = b.comment("Maximum visible shards in particles; higher values show more shards at once.")
                .defineInRange("maxLiveShards", 512, 0, 4096);
        // Default 38 ticks; accepted range 1 to 1200.
        SHARD_LIFETIME = b.comment("Shard lifetime in ticks plus up to 14 random ticks; higher values keep shards longer.")
                .defineInRange("shardLifetimeTicks", 38, 1, 1200);
        SPEC = b.build();
    }
    private GlassClientConfig() {}
}
