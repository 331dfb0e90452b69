package dev.pridetec.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.neoforge.ConfigTest;
import dev.pridetec.neoforge.ShatterBurst;
import dev.pridetec.neoforge.SyncTest;
import dev.pridetec.neoforge.TestGame;
import dev.pridetec.stubs.neoforge.StandInGame;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** On the client: shard events and shatter bursts from the server become shard particles. */
class ShardParticleTest {
    static int live() {
        return (int) TestGame.get().client.particleEngine.particles().stream().filter(p -> p instanceof ShardParticle).count();
    }

    @Test
    void holesAndShattersFlyAsShardParticles() {
        long before = ShardParticle.createdParticles();
        BlockPos pane = new BlockPos(200, 64, 300);
        SyncTest.hit(pane, SyncTest.shoot(pane, 3.0), () -> {});
        TestGame.tickUntil(() -> ShardParticle.createdParticles() > before, 400);
        // The hole's shard event: at most 5 shards (shardAmount 1) of its shapes.
        assertTrue(ShardParticle.createdParticles() - before <= 5);
        // A shatter's burst: all 5.
        assertEquals(5, SyncTest.shatter(new BlockPos(220, 64, 300)));
        // Drawn every tick to its last, a shard fades to nothing and never below. It comes from a burst handed to the
        // client as the network does, so no ticks of the waits above have aged it.
        ShatterBurst.receiver.accept(new ShatterBurst(pane, Block.getId(Blocks.GLASS_PANE.defaultBlockState()), Vec3.ZERO, 2));
        Particle shard = TestGame.get().client.particleEngine.particles().stream().filter(p -> p instanceof ShardParticle).toList().getLast();
        float[] lowest = {1};
        VertexConsumer alphas = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { return this; }
            public VertexConsumer setColor(float r, float g, float b, float a) { lowest[0] = Math.min(lowest[0], a); return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setLight(int packed) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        while (shard.isAlive()) { shard.render(alphas, new Camera(), 0.5F); shard.tick(); }
        assertEquals(0, lowest[0]);
    }

    @Test
    void shardsStayWithinLiveLimitAndParticleSetting() {
        StandInGame game = TestGame.get();
        try {
            // Shards left by earlier tests die out first, so the limit leaves room for exactly two.
            TestGame.tickUntil(() -> live() == 0, 400);
            ConfigTest.reload(GlassClientConfig.SPEC, "maxLiveShards", 2);
            assertEquals(2, SyncTest.shatter(new BlockPos(240, 64, 300)));
            ConfigTest.reload(GlassClientConfig.SPEC, "maxLiveShards", 512);
            game.client.options.particles().set(ParticleStatus.DECREASED);
            assertEquals(2, SyncTest.shatter(new BlockPos(260, 64, 300)));
            game.client.options.particles().set(ParticleStatus.MINIMAL);
            assertEquals(0, SyncTest.shatter(new BlockPos(280, 64, 300)));
        } finally {
            game.client.options.particles().set(ParticleStatus.ALL);
            ConfigTest.reload(GlassClientConfig.SPEC, "maxLiveShards", 512);
        }
    }
}
