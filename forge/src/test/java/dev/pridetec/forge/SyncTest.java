package dev.pridetec.forge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.stubs.forge.ForgeGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** Job 11: what the server's glass does reaches the client. */
class SyncTest {
    /** A glass pane between two stone supports along x at pos (near the player, so its client watches it). */
    static BlockPos pane(BlockPos pos) {
        TestGame.place(pos.m_121945_(Direction.WEST), Blocks.f_50069_.m_49966_());
        TestGame.place(pos.m_121945_(Direction.EAST), Blocks.f_50069_.m_49966_());
        TestGame.place(pos, Blocks.f_50185_.m_49966_());
        return pos;
    }

    /** An arrow from the player flying along +z at the pane's centre from 3.5 blocks away. */
    static Arrow shoot(BlockPos pos, double speed) {
        Arrow arrow = new Arrow(TestGame.level());
        arrow.m_5602_(TestGame.boot().player);
        return TestGame.spawn(arrow, Vec3.m_82512_(pos).m_82520_(0, 0, -3.5), new Vec3(0, 0, speed));
    }

    /** Shoots at the pane and ticks until the mod has damaged it and its work is done. */
    static GlassData hit(BlockPos pos) throws InterruptedException {
        ForgeGame game = TestGame.boot();
        Arrow arrow = shoot(pos, 3);
        assertTrue(game.tickUntil(() -> game.level.m_7702_(pos) instanceof GlassData data && data.revision() > 0, 40) >= 0);
        assertTrue(TestGame.tickUntilIdle(200));
        return (GlassData) game.level.m_7702_(pos);
    }

    /** Ticks until the client's GlassData at pos holds the server's cracks and hole; false after maxTicks. */
    static boolean synced(BlockPos pos, int maxTicks) throws InterruptedException {
        ForgeGame game = TestGame.boot();
        return game.tickUntil(() -> game.level.m_7702_(pos) instanceof GlassData server && server.revision() > 0
                && game.client.f_91073_.m_7702_(pos) instanceof GlassData client
                && Arrays.equals(server.glass().encode(), client.glass().encode()), maxTicks) >= 0;
    }

    @Test
    void hitReachesClientByDeltaBatchAndByVanillaPacket() throws Exception {
        ForgeGame game = TestGame.boot();
        GlassDeltaBatch.Stats before = GlassDeltaBatch.stats(game.level);
        BlockPos batched = pane(new BlockPos(-20, 64, 40));
        assertFalse(hit(batched).glass().cracks().isEmpty());
        assertTrue(synced(batched, 200));
        GlassDeltaBatch.Stats after = GlassDeltaBatch.stats(game.level);
        assertTrue(after.packets() > before.packets());
        assertEquals(before.fallback(), after.fallback());

        // A full delta queue refuses the update, so GlassData sends the vanilla block entity packet.
        List<GlassData> fillers = new ArrayList<>();
        for (int i = 0; i < GlassDeltaBatch.MAX_PENDING; i++) {
            GlassData filler = new GlassData(new BlockPos(i, 0, -300), PrideTec.PANE.get().m_49966_());
            filler.m_142339_(game.level);
            fillers.add(filler);
        }
        boolean[] fill = {true};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, tick -> {
            if (fill[0] && tick.phase == TickEvent.Phase.START) for (GlassData f : fillers) GlassDeltaBatch.enqueue(f, new CompoundTag());
        });
        try {
            BlockPos vanilla = pane(new BlockPos(-16, 64, 40));
            hit(vanilla);
            assertTrue(synced(vanilla, 200));
            assertTrue(GlassDeltaBatch.stats(game.level).fallback() > after.fallback());
        } finally {
            fill[0] = false;
        }
    }
}
