/*
 * Declares the config spec for glass damage, healing and compatibility options and turns its
 * values into a GameplayConfig snapshot. reloadFromSpec rebuilds the snapshot on config load or
 * reload and publishes it through a volatile field that current and serverCurrent return. When a
 * server is running, it also sends the snapshot to clients and reconfigures healing on the server
 * thread. A separate client snapshot holds the last value passed to received.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.ImpactPolicy;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

public final class GlassConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ARROWS, PROJECTILES, EXPLOSIONS, MELEE, DROPS, HEALING, PROPAGATION;
    public static final ModConfigSpec.DoubleValue STRENGTH, HOLE_SIZE, SHATTER_THRESHOLD;
    public static final ModConfigSpec.IntValue HEAL_DELAY, HEAL_INTERVAL, MAX_WEBS;
    public static final ModConfigSpec.DoubleValue ARROW_STRENGTH, TRIDENT_STRENGTH, PROJECTILE_STRENGTH,
            EXPLOSION_STRENGTH, MELEE_STRENGTH, FIST_STRENGTH;
    public static final ModConfigSpec.BooleanValue RESPECT_PROTECTION, TACZ_COMPAT;
    public static final ModConfigSpec.DoubleValue TACZ_DAMAGE, BULLET_TOUGHNESS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> GLASS_BLACKLIST, GLASS_WHITELIST,
            DIMENSION_BLACKLIST;
    /**
     * Holds GameplayConfig.DEFAULT until the spec loads; volatile so reads from any thread see the
     * latest published snapshot.
     */
    private static volatile GameplayConfig current = GameplayConfig.DEFAULT;
    /**
     * Client copy, replaced only by received; it also starts at the default.
     */
    private static volatile GameplayConfig client = GameplayConfig.DEFAULT;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The comment strings become the player-facing descriptions in the config file, and
        // entries appear in the order they are defined.
        ARROWS = b.comment("Allow arrows to damage glass; turn off to keep arrow hits harmless.").define("arrows", true);
        PROJECTILES = b.comment("Allow other projectiles to damage glass; turn off to keep their hits harmless.").define("projectiles", true);
        EXPLOSIONS = b.comment("Allow explosions to damage glass; turn off to keep normal explosion behavior.").define("explosions", true);
        MELEE = b.comment("Allow short left-click taps to crack glass; turn off to disable melee cracks.").define("melee", false);
        STRENGTH = b.comment("Glass toughness multiplier; higher values require stronger hits.")
                .defineInRange("strength", 1.0, 0.1, 10.0);
        HOLE_SIZE = b.comment("Hole size multiplier; higher values make larger openings.")
                .defineInRange("holeSize", 1.0, 0.1, 4.0);
        SHATTER_THRESHOLD = b.comment("Shatter fully when the percent of glass remaining falls below this value.")
                .defineInRange("shatterThreshold", 25.0, 0.0, 100.0);
        DROPS = b.comment("Allow glass drops on final break; turn off to suppress those drops.").define("finalBreakDrops", true);
        HEALING = b.comment("Restore damaged glass over time; turn on to enable repairs.").define("healing", false);
        // The upper bound 20 × 60 × 60 × 24 = 1,728,000 ticks is one day at 20 ticks per second;
        // the default of 1200 is one minute.
        HEAL_DELAY = b.comment("Repair delay in ticks at 20 ticks per second; higher values delay repairs.")
                .defineInRange("healDelayTicks", 1200, 1, 20 * 60 * 60 * 24);
        // The upper bound of 72,000 ticks is one hour; the default of 200 is ten seconds.
        HEAL_INTERVAL = b.comment("Repair interval in ticks at 20 ticks per second; higher values slow repairs.")
                .defineInRange("healIntervalTicks", 200, 1, 20 * 60 * 60);
        MAX_WEBS = b.comment("Crack limit in impacts; higher values allow more cracks before glass stops gaining detail.")
                .defineInRange("maxWebs", 16, 1, 64);
        PROPAGATION = b.comment("Spread heavy damage to nearby panes; turn on to crack neighboring glass.").define("propagation", false);
        ARROW_STRENGTH = b.comment("Arrow damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("arrowStrengthMultiplier", 1.0, 0.0, 10.0);
        TRIDENT_STRENGTH = b.comment("Trident damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("tridentStrengthMultiplier", 1.0, 0.0, 10.0);
        PROJECTILE_STRENGTH = b.comment("Projectile damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("projectileStrengthMultiplier", 1.0, 0.0, 10.0);
        EXPLOSION_STRENGTH = b.comment("Explosion damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("explosionStrengthMultiplier", 1.0, 0.0, 10.0);
        MELEE_STRENGTH = b.comment("Melee damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("meleeStrengthMultiplier", 1.0, 0.0, 10.0);
        FIST_STRENGTH = b.comment("Fist damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("fistStrengthMultiplier", 1.0, 0.0, 10.0);
        RESPECT_PROTECTION = b.comment("Respect cancelled player block-break checks; turn off to bypass claim protection.").define("respectProtection", true);
        GLASS_BLACKLIST = b.comment("Blocked glass IDs or tags prefixed with #; adding entries prevents their damage.").define("glassBlacklist", List.of(), GlassConfig::ids);
        GLASS_WHITELIST = b.comment("Allowed glass IDs or tags prefixed with #; leave empty to allow all eligible glass.").define("glassWhitelist", List.of(), GlassConfig::ids);
        // Dimension IDs have the same size limits as the glass lists but take no # prefix, so tags
        // are rejected here.
        DIMENSION_BLACKLIST = b.comment("Blocked dimension IDs; adding entries prevents glass damage in those worlds.").define("dimensionBlacklist", List.of(), value ->
                value instanceof List<?> entries && entries.size() <= 128 && entries.stream().allMatch(entry -> entry instanceof String id && id.length() <= 256 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")));
        TACZ_COMPAT = b.comment("Use glass integrity for TaCZ bullets, overriding TaCZ glass breaking; turn off to keep TaCZ behavior.").define("taczCompat", true);
        BULLET_TOUGHNESS = b.comment("Bullet glass toughness multiplier; higher values need more hits to break glass.")
                .defineInRange("bulletGlassToughness", 0.7, 0.1, 10.0);
        TACZ_DAMAGE = b.comment("TaCZ glass damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("taczDamageMultiplier", 1.0, 0.0, 10.0);
        SPEC = b.build();
    }
    /**
     * Validator for the glass lists: at most 128 entries, each a string of at most 256 characters
     * shaped namespace:path from lowercase letters, digits, underscore, dot and hyphen (and slash
     * in the path), optionally prefixed with # for a tag; "#minecraft:impermeable" passes, "Glass"
     * fails.
     */
    private static boolean ids(Object value) {
        return value instanceof List<?> entries && entries.size() <= 128 && entries
                .stream().allMatch(entry -> entry instanceof String id && id.length() <= 256
                        && id.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+"));
    }
    public static GameplayConfig current() { return current; }
    /** Server-side snapshot. */
    public static GameplayConfig serverCurrent() { return current; }
    /** Latest snapshot passed to received. */
    public static GameplayConfig clientCurrent() { return client; }
    /**
     * Package-private setter for the client snapshot; it leaves the server snapshot unchanged.
     */
    static void received(GameplayConfig value) { client = value; }
    public static void reloadFromSpec() {
        GameplayConfig next;
        // Reads every spec value into one snapshot, and List.copyOf gives it unmodifiable lists.
        try { next = new GameplayConfig(ARROWS.get(), PROJECTILES.get(), EXPLOSIONS.get(), MELEE.get(), STRENGTH.get(), HOLE_SIZE.get(),
                DROPS.get(), HEALING.get(), HEAL_DELAY.get(), HEAL_INTERVAL.get(), MAX_WEBS.get(), PROPAGATION.get(),
                new ImpactPolicy(ARROW_STRENGTH.get(), TRIDENT_STRENGTH.get(), PROJECTILE_STRENGTH.get(),
                        EXPLOSION_STRENGTH.get(), MELEE_STRENGTH.get(), FIST_STRENGTH.get(), List.copyOf(GLASS_BLACKLIST.get()),
                        List.copyOf(GLASS_WHITELIST.get()), List.copyOf(DIMENSION_BLACKLIST.get()), RESPECT_PROTECTION.get()),
                SHATTER_THRESHOLD.get(), TACZ_COMPAT.get(), TACZ_DAMAGE.get(), BULLET_TOUGHNESS.get());
        } catch (IllegalArgumentException invalid) {
            // When the constructor rejects the combination with IllegalArgumentException, the
            // previous snapshot stays in effect and only a warning is logged.
            LoggerFactory.getLogger(GlassConfig.class).warn("Ignored invalid glass settings: {}", invalid.getMessage());
            return;
        }
        // An unchanged snapshot skips the broadcast and the healing reconfiguration entirely.
        if (next.equals(current)) return;
        current = next;
        // Without a running server the snapshot is only stored; otherwise the broadcast and
        // healing update are handed to the server thread through execute.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) server.execute(() -> {
            GlassNetwork.broadcast(next);
            HealingScheduler.reconfigured(server);
        });
    }
    /**
     * Both handlers compare the event's spec with SPEC by identity, so other config files do not
     * trigger a rebuild.
     */
    public static void loading(ModConfigEvent.Loading event) { if (event.getConfig().getSpec() == SPEC) reloadFromSpec(); }
    public static void reloading(ModConfigEvent.Reloading event) { if (event.getConfig().getSpec() == SPEC) reloadFromSpec(); }
    private GlassConfig() {}
}
