/*
 * Defines the client-side Forge config spec for glass presentation. The static block creates each
 * value in turn on one builder, each with its range and default, and builds SPEC only after all
 * four values are defined. Other client code reads these public handles.
 */
package dev.pridetec.forge.client;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-only presentation settings. */
public final class GlassClientConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue FROST;
    public static final ForgeConfigSpec.DoubleValue SHARD_AMOUNT;
    public static final ForgeConfigSpec.IntValue MAX_LIVE_SHARDS;
    public static final ForgeConfigSpec.IntValue SHARD_LIFETIME;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // A boolean defaulting to true.
        FROST = b.comment("Damaged glass stays clear with white cracks regardless of this setting.")
                .define("frostedDamagedGlass", true);
        SHARD_AMOUNT = b.comment("Shard count multiplier; higher values show more flying shards.")
                .defineInRange("shardAmount", 1.0, 0.0, 2.0);
        MAX_LIVE_SHARDS = b.comment("Maximum visible shards in particles; higher values show more shards at once.")
                .defineInRange("maxLiveShards", 512, 0, 4096);
        // Ranges from 1 to 1200 ticks, with a default of 38.
        SHARD_LIFETIME = b.comment("Shard lifetime in ticks plus up to 14 random ticks; higher values keep shards longer.")
                .defineInRange("shardLifetimeTicks", 38, 1, 1200);
        SPEC = b.build();
    }

    private GlassClientConfig() {}
}
