/*
 * Checks on the client that shard bursts, whether from an explosion or a hit on a pane, become
 * ShardParticle instances, and that their number is held down by the live limit, the particle
 * setting and the shard lifetime. Counts are differences of the global
 * ShardParticle.createdParticles counter, while live() counts shards still in the particle engine.
 * Each cap check therefore waits for live() to reach zero first. Changed settings are set back in
 * finally blocks to 512, 38 and ALL.
 */
package dev.pridetec.forge.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.forge.ClientGame;
import dev.pridetec.forge.ShatterBurst;
import dev.pridetec.stubs.forge.ForgeGame;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** On the client: shard bursts and shard events become shard particles. */
class ShardParticlesTest {
    static long live() {
        // Only ShardParticle instances are counted, so other particles in the engine do not
        // disturb the limit checks.
        return ClientGame.game().client.f_91061_.particles().stream().filter(p -> p instanceof ShardParticle).count();
    }

    /** Hands a burst to the client's handler as the network does, and counts the shards it made. */
    static long burst(BlockPos pos) {
        // The created counter is read before and after the handler runs, so shards from earlier
        // bursts are left out of the result.
        long created = ShardParticle.createdParticles();
        ShatterBurst.receiver.accept(new ShatterBurst(pos, Block.m_49956_(Blocks.f_50185_.m_49966_()), new Vec3(0, 0, 0.5), 2));
        return ShardParticle.createdParticles() - created;
    }

    @Test
    void shatteredAndHoledPanesSendShardsThatBecomeParticles() throws Exception {
        ForgeGame game = ClientGame.game();
        BlockPos shattered = ClientGame.pane(new BlockPos(0, 64, 40));
        long created = ShardParticle.createdParticles();
        game.level.m_254849_(null, 0.5, 64.5, 39, 2, Level.ExplosionInteraction.TNT);
        // tickUntil is treated as failed when it returns a negative value. The pane must be gone
        // and at least one new shard made within 200 ticks.
        assertTrue(game.tickUntil(() -> game.level.m_8055_(shattered).m_60795_() && ShardParticle.createdParticles() > created, 200) >= 0);
        // One burst at the default amount: five shards.
        assertEquals(5, ShardParticle.createdParticles() - created);

        BlockPos holed = ClientGame.pane(new BlockPos(4, 64, 40));
        long before = ShardParticle.createdParticles();
        assertTrue(ClientGame.hit(holed).glass().removed().cardinality() > 0);
        assertTrue(game.tickUntil(() -> ShardParticle.createdParticles() > before, 100) >= 0);
        // A hit may lose only part of its shards to the caps, but it never gives more than one
        // burst of five.
        assertTrue(ShardParticle.createdParticles() - before <= 5);
        // Drawn every tick to its last, a shard fades to nothing and never below.
        Particle shard = game.client.f_91061_.particles().stream().filter(p -> p instanceof ShardParticle).findFirst().orElseThrow();
        // Starts at 1, fully opaque. The overriding colour call keeps the smallest alpha passed to
        // any vertex.
        float[] lowest = {1};
        BufferBuilder alphas = new BufferBuilder(0) {
            @Override public VertexConsumer m_85950_(float r, float g, float b, float a) { lowest[0] = Math.min(lowest[0], a); return this; }
        };
        // Each pass renders at partial tick 0.5 and then ticks, so the last frame drawn before the
        // loop condition fails is included.
        while (shard.m_107276_()) { shard.m_5744_(alphas, new Camera(), 0.5f); shard.m_5989_(); }
        // Exactly 0 shows that the fade reaches transparency, and that no negative alpha was ever
        // passed.
        assertEquals(0, lowest[0]);
    }

    @Test
    void shardsKeepWithinLiveLimitParticleSettingAndLifetime() throws Exception {
        ForgeGame game = ClientGame.game();
        BlockPos pos = new BlockPos(8, 64, 40);
        // The live limit counts the shards still flying; expired ones make room again.
        assertTrue(game.tickUntil(() -> live() == 0, 200) >= 0);
        GlassClientConfig.MAX_LIVE_SHARDS.set(3);
        try {
            // With a limit of 3, a five-shard burst is cut to 3. The next burst gets 0 while those
            // 3 still fly, and after they expire there is room for 3 again.
            assertEquals(3, burst(pos));
            assertEquals(0, burst(pos));
            assertTrue(game.tickUntil(() -> live() == 0, 200) >= 0);
            assertEquals(3, burst(pos));
        } finally {
            GlassClientConfig.MAX_LIVE_SHARDS.set(512);
        }
        game.client.f_91066_.m_231929_().m_231514_(ParticleStatus.DECREASED);
        try {
            // DECREASED gives 2 of the 5 shards and MINIMAL gives none.
            assertEquals(2, burst(pos));
            game.client.f_91066_.m_231929_().m_231514_(ParticleStatus.MINIMAL);
            assertEquals(0, burst(pos));
        } finally {
            game.client.f_91066_.m_231929_().m_231514_(ParticleStatus.ALL);
        }
        // Shards live the configured ticks plus up to 14.
        assertTrue(game.tickUntil(() -> live() == 0, 200) >= 0);
        GlassClientConfig.SHARD_LIFETIME.set(1);
        try {
            assertEquals(5, burst(pos));
            // With a lifetime of 1 plus at most 14, no shard outlives 15 ticks. The condition is
            // never true, so all 16 ticks run.
            game.tickUntil(() -> false, 16);
            assertEquals(0, live());
        } finally {
            GlassClientConfig.SHARD_LIFETIME.set(38);
        }
    }
}
