/*
 * Checks that edits to the mod's config files take effect while the game runs. reload finds the
 * registered ModConfig whose spec is the given one, rewrites one key in its file on disk and
 * re-reads it on a pool thread, then waits for that thread before returning. The test turns off
 * the server's arrows setting and lowers the client's shard amount, then watches an arrow hit a
 * pane and counts the shards from a blast. Its finally block puts both values back and ticks once.
 */
package dev.pridetec.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.pridetec.neoforge.client.GlassClientConfig;
import dev.pridetec.stubs.neoforge.ModLoading;
import dev.pridetec.stubs.neoforge.StandInGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** The configs load, and reload when their file changes. */
public class ConfigTest {
    /** Writes the value into the spec's file and reloads it, from another thread as NeoForge's file watcher does. */
    public static void reload(ModConfigSpec spec, String key, Object value) {
        // The filter compares spec objects by identity, so the spec must be one of this mod's
        // registered configs, or orElseThrow fails.
        ModConfig config = ModList.get().getModContainerById(PrideTec.ID).orElseThrow().getConfigs().stream()
                .filter(c -> c.getSpec() == spec).findFirst().orElseThrow();
        Path file = TestGame.get().configFile(config);
        CompletableFuture.runAsync(() -> {
            // The builder is synchronous, so save has written the file by the time readConfig
            // reads it back.
            try (CommentedFileConfig data = CommentedFileConfig.builder(file).sync().build()) {
                data.load();
                data.set(key, value);
                data.save();
                ModLoading.readConfig(config, file, true);
            } catch (IOException failure) {
                // Wrapped because the lambda cannot throw a checked exception; join then rethrows
                // it in the caller, wrapped in a CompletionException.
                throw new UncheckedIOException(failure);
            }
        }).join();
    }

    @Test
    void reloadedConfigsRuleTheNextImpactAndTheShardAmount() {
        StandInGame game = TestGame.get();
        try {
            ConfigTest.reload(GlassConfig.SPEC, "arrows", false);
            // Ticks once so the reloaded setting has reached the game before the arrow is spawned.
            game.tick();
            BlockPos pane = new BlockPos(200, 64, 400);
            Arrow arrow = SyncTest.shoot(pane, 3.0);
            TestGame.tickUntil(arrow::isInGround, 100);
            TestGame.tickUntilIdle();
            assertSame(Blocks.GLASS_PANE, game.level.getBlockState(pane).getBlock(), "arrows leave glass alone now");
            // The client config's shard amount: 0.4 of the 5 shards of a burst.
            ConfigTest.reload(GlassClientConfig.SPEC, "shardAmount", 0.4);
            assertEquals(2, SyncTest.shatter(new BlockPos(220, 64, 400)));
        } finally {
            ConfigTest.reload(GlassConfig.SPEC, "arrows", true);
            ConfigTest.reload(GlassClientConfig.SPEC, "shardAmount", 1.0);
            // The last tick lets the restored values reach the game before another test uses it.
            game.tick();
        }
    }
}
