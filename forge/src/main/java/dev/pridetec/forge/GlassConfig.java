/*
 * Defines the glass settings as a Forge config spec and turns the loaded values into one immutable
 * GameplayConfig. reloadFromSpec builds that object, keeps the old one when the constructor
 * rejects the values, and publishes the new one only when it differs. After publishing, it
 * broadcasts the config and notifies HealingScheduler on the server thread. A second field holds
 * the config received from the server for the client side, and the load and unload events start
 * and stop GlassConfigWatcher.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.ImpactPolicy;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

public final class GlassConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ARROWS, PROJECTILES, EXPLOSIONS, MELEE, DROPS, HEALING, PROPAGATION, RESPECT_PROTECTION;
    public static final ForgeConfigSpec.DoubleValue STRENGTH, HOLE_SIZE, SHATTER_THRESHOLD, ARROW_STRENGTH, TRIDENT_STRENGTH, PROJECTILE_STRENGTH, EXPLOSION_STRENGTH, MELEE_STRENGTH, FIST_STRENGTH;
    public static final ForgeConfigSpec.IntValue HEAL_DELAY, HEAL_INTERVAL, MAX_WEBS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GLASS_BLACKLIST, GLASS_WHITELIST, DIMENSION_BLACKLIST;
    /**
     * Volatile so other threads see each newly published config; both fields start as the defaults
     * until a load or a server message replaces them.
     */
    private static volatile GameplayConfig current = GameplayConfig.DEFAULT;
    private static volatile GameplayConfig client = GameplayConfig.DEFAULT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        ARROWS = b.comment("Allow arrows to damage glass; turn off to keep arrow hits harmless.").define("arrows", true);
        PROJECTILES = b.comment("Allow other projectiles to damage glass; turn off to keep their hits harmless.").define("projectiles", true);
        EXPLOSIONS = b.comment("Allow explosions to damage glass; turn off to keep normal explosion behavior.").define("explosions", true);
        MELEE = b.comment("Allow short left-click taps to crack glass; turn off to disable melee cracks.").define("melee", false);
        STRENGTH = b.comment("Glass toughness multiplier; higher values require stronger hits.").defineInRange("strength", 1.0, 0.1, 10.0);
        HOLE_SIZE = b.comment("Hole size multiplier; higher values make larger openings.").defineInRange("holeSize", 1.0, 0.1, 4.0);
        SHATTER_THRESHOLD = b.comment("Shatter fully when the percent of glass remaining falls below this value.").defineInRange("shatterThreshold", 25.0, 0.0, 100.0);
        DROPS = b.comment("Allow glass drops on final break; turn off to suppress those drops.").define("finalBreakDrops", true);
        HEALING = b.comment("Restore damaged glass over time; turn on to enable repairs.").define("healing", false);
        // The upper limits equal 24 hours (1,728,000 / 20 = 86,400 s) and 1 hour (72,000 / 20 =
        // 3,600 s) at 20 ticks per second.
        HEAL_DELAY = b.comment("Repair delay in ticks at 20 ticks per second; higher values delay repairs.").defineInRange("healDelayTicks", 1200, 1, 1_728_000);
        HEAL_INTERVAL = b.comment("Repair interval in ticks at 20 ticks per second; higher values slow repairs.").defineInRange("healIntervalTicks", 200, 1, 72_000);
        MAX_WEBS = b.comment("Crack limit in impacts; higher values allow more cracks before glass stops gaining detail.").defineInRange("maxWebs", 16, 1, 64);
        PROPAGATION = b.comment("Spread heavy damage to nearby panes; turn on to crack neighboring glass.").define("propagation", false);
        ARROW_STRENGTH = b.comment("Arrow damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("arrowStrengthMultiplier", 1.0, 0.0, 10.0);
        TRIDENT_STRENGTH = b.comment("Trident damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("tridentStrengthMultiplier", 1.0, 0.0, 10.0);
        PROJECTILE_STRENGTH = b.comment("Projectile damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("projectileStrengthMultiplier", 1.0, 0.0, 10.0);
        EXPLOSION_STRENGTH = b.comment("Explosion damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("explosionStrengthMultiplier", 1.0, 0.0, 10.0);
        MELEE_STRENGTH = b.comment("Melee damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("meleeStrengthMultiplier", 1.0, 0.0, 10.0);
        FIST_STRENGTH = b.comment("Fist damage multiplier; higher values strengthen hits and zero disables damage.").defineInRange("fistStrengthMultiplier", 1.0, 0.0, 10.0);
        RESPECT_PROTECTION = b.comment("Respect cancelled player block-break checks; turn off to bypass claim protection.").define("respectProtection", true);
        // Both glass lists share validList, so entries may carry a leading # for tags.
        GLASS_BLACKLIST = b.comment("Blocked glass IDs or tags prefixed with #; adding entries prevents their damage.").define("glassBlacklist", List.of(), GlassConfig::validList);
        GLASS_WHITELIST = b.comment("Allowed glass IDs or tags prefixed with #; leave empty to allow all eligible glass.").define("glassWhitelist", List.of(), GlassConfig::validList);
        // The dimension list accepts the same namespace:path form but without the # prefix.
        DIMENSION_BLACKLIST = b.comment("Blocked dimension IDs; adding entries prevents glass damage in those worlds.").define("dimensionBlacklist",List.of(),
                v -> v instanceof List<?> l && l.size() <= 128 && l.stream().allMatch(o -> o instanceof String s
                        && s.length() <= 256 && s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")));
        SPEC = b.build();
    }

    /**
     * Reads the same field as serverCurrent.
     */
    public static GameplayConfig current() { return current; }
    /** Returns this server instance's validated configuration. */
    public static GameplayConfig serverCurrent() { return current; }
    /** Returns the authoritative server configuration advertised to this client. */
    public static GameplayConfig clientCurrent() { return client; }
    /** Stores the configuration received from the server; local config reloads never override it. */
    static void received(GameplayConfig value) { client = value; }
    /**
     * Accepts at most 128 strings of up to 256 characters, each a lowercase namespace:path with an
     * optional #; "#minecraft:glass" passes, while "Glass" fails for its uppercase letter and
     * missing colon.
     */
    private static boolean validList(Object value) {
        return value instanceof List<?> l && l.size() <= 128 && l.stream().allMatch(o -> o instanceof String s
                && s.length() <= 256 && s.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+"));
    }

    public static void reloadFromSpec() {
        final GameplayConfig next;
        // The GameplayConfig constructor signals rejected combinations with
        // IllegalArgumentException, which is caught so a bad file leaves the running config
        // untouched.
        try {
            // List.copyOf gives the new config its own unmodifiable lists, so later spec reads
            // cannot change them.
            next = new GameplayConfig(ARROWS.get(), PROJECTILES.get(), EXPLOSIONS.get(), MELEE.get(),
                    STRENGTH.get(), HOLE_SIZE.get(), DROPS.get(), HEALING.get(), HEAL_DELAY.get(), HEAL_INTERVAL.get(),
                    MAX_WEBS.get(), PROPAGATION.get(), new ImpactPolicy(ARROW_STRENGTH.get(), TRIDENT_STRENGTH.get(), PROJECTILE_STRENGTH.get(),
                    EXPLOSION_STRENGTH.get(), MELEE_STRENGTH.get(), FIST_STRENGTH.get(), List.copyOf(GLASS_BLACKLIST.get()),
                    List.copyOf(GLASS_WHITELIST.get()), List.copyOf(DIMENSION_BLACKLIST.get()), RESPECT_PROTECTION.get()),
                    SHATTER_THRESHOLD.get());
        } catch (IllegalArgumentException invalid) {
            LoggerFactory.getLogger(GlassConfig.class).warn("Ignored invalid glass settings: {}", invalid.getMessage());
            return;
        }
        // An unchanged config skips the broadcast and the healing reconfiguration.
        if (next.equals(current)) return;
        current = next;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server there is nothing to notify; otherwise the broadcast and the
        // scheduler update run on the server thread.
        if (server != null) server.execute(() -> { GlassNetwork.broadcast(next); HealingScheduler.reconfigured(server); });
    }

    public static void loading(ModConfigEvent.Loading e) {
        // Config events fire for every registered config, so only this spec's events are handled.
        if (e.getConfig().getSpec() == SPEC) {
            reloadFromSpec();
            // The watcher starts only after the first values are applied.
            GlassConfigWatcher.start(e.getConfig());
        }
    }

    public static void reloading(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == SPEC) reloadFromSpec();
    }

    public static void unloading(ModConfigEvent.Unloading e) {
        if (e.getConfig().getSpec() == SPEC) GlassConfigWatcher.stop();
    }

    private GlassConfig() {}
}
