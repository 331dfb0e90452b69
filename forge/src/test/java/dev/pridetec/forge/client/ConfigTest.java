/*
 * Checks config handling in the client-backed game. Edits to the server config file on disk are
 * picked up and reloaded, reach the client, are corrected when out of range, and are ignored while
 * the server config is unloaded. Edits to the client config change frost rendering and the number
 * of shards. Each test puts back every value it changes, because all tests share ClientGame's game
 * and its files.
 */
package dev.pridetec.forge.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.forge.ClientGame;
import dev.pridetec.forge.GlassConfig;
import dev.pridetec.forge.GlassData;
import dev.pridetec.forge.ShatterBurst;
import dev.pridetec.stubs.forge.ForgeGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** The server config file is watched and reloaded; the client config drives frost and shards. */
class ConfigTest {
    /** Edits a config file as a user would and ticks until the change is in force. */
    static void edit(Path file, String from, String to, BooleanSupplier applied) throws IOException, InterruptedException {
        String text = Files.readString(file);
        // The search text must be present; otherwise the replace would change nothing and only the
        // wait below would fail.
        assertTrue(text.contains(from), from);
        // Every occurrence of from is replaced. The file watcher, not this method, loads the
        // change, and up to 3000 ticks are allowed for that.
        Files.writeString(file, text.replace(from, to));
        assertTrue(ClientGame.game().tickUntil(applied, 3000) >= 0, to);
    }

    static Path serverConfig() {
        // The path is relative to the game's directory, inside the world's serverconfig folder.
        return ClientGame.game().directory.resolve("world/serverconfig/pridetec-server.toml");
    }

    @Test
    void editedServerConfigFileGovernsTheNextImpactAndClientConfigSetsFrostAndShards() throws Exception {
        ForgeGame game = ClientGame.game();
        edit(serverConfig(), "arrows = true", "arrows = false", () -> !GlassConfig.current().arrows());
        try {
            // The reloaded config reaches the client as well.
            assertTrue(game.tickUntil(() -> GlassConfig.clientCurrent().equals(GlassConfig.current()), 5) >= 0);
            BlockPos pos = ClientGame.pane(new BlockPos(-8, 64, 40));
            ClientGame.shoot(pos, 3);
            // With arrows off, twenty ticks pass and the block is then expected to be unchanged.
            game.tickUntil(() -> false, 20);
            assertSame(Blocks.f_50185_, game.level.m_8055_(pos).m_60734_());
        } finally {
            // Restoring arrows in finally, and waiting for that reload, keeps a failed assertion
            // from leaving arrows off for other tests.
            edit(serverConfig(), "arrows = false", "arrows = true", () -> GlassConfig.current().arrows());
        }

        // The client config file, reloaded as Forge does when it changes, sets frost and the shard amount.
        ModConfig client = ConfigTracker.INSTANCE.configs().stream().filter(c -> c.getSpec() == GlassClientConfig.SPEC).findFirst().orElseThrow();
        String text = Files.readString(client.getFullPath());
        Camera camera = new Camera();
        game.client.f_91060_.renderLevel(camera, 0);
        // The rebuild count is taken after one frame has been drawn, so only the frost change
        // below adds to it.
        int rebuilds = game.client.f_91060_.rebuilds();
        try {
            Files.writeString(client.getFullPath(), text.replace("frostedDamagedGlass = true", "frostedDamagedGlass = false")
                    .replace("shardAmount = 1.0", "shardAmount = 0.4"));
            // The client config is reloaded explicitly here instead of waiting for a watcher.
            ConfigTracker.INSTANCE.reloadConfig(client);
            // The next frame sees frost changed and has every chunk mesh rebuilt.
            game.client.f_91060_.renderLevel(camera, 0);
            game.client.f_91060_.renderLevel(camera, 0);
            // The frost change causes exactly one full rebuild across the two frames.
            assertEquals(rebuilds + 1, game.client.f_91060_.rebuilds());
            BlockPos pos = ClientGame.pane(new BlockPos(-4, 64, 40));
            ClientGame.hit(pos);
            assertTrue(ClientGame.synced(pos));
            assertTrue(RenderingTest.quads(pos).stream().noneMatch(q -> q.m_173410_() == RenderingTest.sprite("block/frost")));
            long created = ShardParticle.createdParticles();
            ShatterBurst.receiver.accept(new ShatterBurst(pos, Block.m_49956_(Blocks.f_50185_.m_49966_()), Vec3.f_82478_, 2));
            // The burst asks for 2, and exactly 2 shard particles are created.
            assertEquals(2, ShardParticle.createdParticles() - created);
        } finally {
            // Writes back the text read before any edit and reloads it, which turns frost on
            // again.
            Files.writeString(client.getFullPath(), text);
            ConfigTracker.INSTANCE.reloadConfig(client);
        }
        assertTrue(GlassClientConfig.FROST.get());
    }

    @Test
    void outOfRangeValueInTheEditedFileIsCorrectedAndWrittenBack() throws Exception {
        // The out-of-range 50.0 is not kept: the wait ends only when the file reads 1.0 again,
        // written back by the correction.
        edit(serverConfig(), "strength = 1.0", "strength = 50.0", () -> {
            try {
                return Files.readString(serverConfig()).contains("strength = 1.0");
            } catch (IOException unreadable) {
                // A read that fails while the file is being rewritten counts as not yet applied,
                // so polling continues.
                return false;
            }
        });
        assertEquals(1.0, GlassConfig.current().strength());
        // Writing the corrected file back is one more change: let its reload pass before other tests set values.
        ClientGame.game().tickUntil(() -> false, 150);
    }

    @Test
    void unloadedServerConfigIsNotWatchedUntilLoadedAgain() throws Exception {
        ForgeGame game = ClientGame.game();
        // With server configs unloaded, the file change below must go unnoticed through 150 ticks.
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        // The file is written directly rather than through edit, because edit would wait for a
        // change that must not happen.
        Files.writeString(serverConfig(), Files.readString(serverConfig()).replace("holeSize = 1.0", "holeSize = 2.0"));
        game.tickUntil(() -> false, 150);
        assertEquals(1.0, GlassConfig.current().holeSize());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, serverConfig().getParent());
        // Loading reads the file as it now stands, so 2.0 takes effect at once.
        assertEquals(2.0, GlassConfig.current().holeSize());
        // Changing the value back through edit shows that the file is being watched again.
        edit(serverConfig(), "holeSize = 2.0", "holeSize = 1.0", () -> GlassConfig.current().holeSize() == 1.0);
    }
}
