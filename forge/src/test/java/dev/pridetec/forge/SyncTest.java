/*
 * Checks how the server's glass changes reach the client world. Updates go through GlassDeltaBatch
 * when its queue has room and through the vanilla block entity packet when it is full. The tests
 * also cover held arrows, coalescing, malformed payloads, a corrupt snapshot, and the gameplay
 * config a joining client receives. Most tests hit a pane placed through ClientGame, then compare
 * the server and client copies, or the batch's Stats taken before and after. Stats counters are
 * only compared as differences, because earlier tests in the shared game have already raised them.
 */
package dev.pridetec.forge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.stubs.forge.ForgeGame;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** What the server's glass does reaches the client. */
class SyncTest {
    @Test
    void hitReachesClientByDeltaBatchAndByVanillaPacket() throws Exception {
        ForgeGame game = TestGame.boot();
        GlassDeltaBatch.Stats before = GlassDeltaBatch.stats(game.level);
        BlockPos batched = ClientGame.pane(new BlockPos(-20, 64, 40));
        assertFalse(ClientGame.hit(batched).glass().cracks().isEmpty());
        assertTrue(ClientGame.synced(batched));
        GlassDeltaBatch.Stats after = GlassDeltaBatch.stats(game.level);
        // More packets and an unchanged fallback count mean this hit went through the batch alone.
        assertTrue(after.packets() > before.packets());
        assertEquals(before.fallback(), after.fallback());

        // A full delta queue refuses the update, so GlassData sends the vanilla block entity packet.
        List<GlassData> fillers = new ArrayList<>();
        // MAX_PENDING fillers, one per x at y 0 and z -300, each given the level. Enqueued
        // together, they are enough to fill the queue.
        for (int i = 0; i < GlassDeltaBatch.MAX_PENDING; i++) {
            GlassData filler = new GlassData(new BlockPos(i, 0, -300), PrideTec.PANE.get().m_49966_());
            filler.m_142339_(game.level);
            fillers.add(filler);
        }
        // A one-element array, so the listener lambda can read a flag that the finally block
        // clears.
        boolean[] fill = {true};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, tick -> {
            // The queue is refilled at the start of every server tick, so it is already full when
            // the hit's update is offered later in that tick.
            if (fill[0] && tick.phase == TickEvent.Phase.START) for (GlassData f : fillers) GlassDeltaBatch.enqueue(f, new CompoundTag());
        });
        try {
            BlockPos vanilla = ClientGame.pane(new BlockPos(-16, 64, 40));
            ClientGame.hit(vanilla);
            assertTrue(ClientGame.synced(vanilla));
            assertTrue(GlassDeltaBatch.stats(game.level).fallback() > after.fallback());
        } finally {
            // Clearing the flag stops the refilling for later ticks and tests.
            fill[0] = false;
        }
    }

    @Test
    void heldArrowIsHeldOnTheClientToo() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = ClientGame.pane(new BlockPos(-24, 64, 40));
        Arrow arrow = ClientGame.shoot(pos, 3);
        // tickUntil gives a negative result when the condition never held within the limit. Here
        // it allows up to 20 ticks for the arrow to become held.
        assertTrue(game.tickUntil(() -> PaneImpacts.pending(arrow), 20) >= 0);
        // The client's copy is looked up by the server entity's id.
        Entity copy = game.client.f_91073_.m_6815_(arrow.m_19879_());
        assertInstanceOf(Arrow.class, copy);
        assertTrue(copy.getPersistentData().m_128471_("pridetec:held"));
        // While held, the client copy must sit exactly where the server arrow is.
        assertEquals(arrow.m_20182_(), copy.m_20182_());
        assertTrue(TestGame.tickUntilIdle(200));
        // Once no pane job is left and the two extra ticks have passed, the flag is gone from the
        // client copy.
        assertFalse(copy.getPersistentData().m_128471_("pridetec:held"));
    }

    /** A delta payload for chunk (0, 0) holding one entry at pos, as GlassDeltaBatch.write lays it out, plus extra bytes. */
    private static FriendlyByteBuf payload(BlockPos pos, int... extra) {
        // The tag is first written to its own buffer, so its bytes can be copied out and appended
        // after the position.
        FriendlyByteBuf tag = new FriendlyByteBuf(Unpooled.buffer());
        tag.m_130079_(new CompoundTag());
        byte[] encoded = new byte[tag.readableBytes()];
        tag.readBytes(encoded);
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        // Chunk (0, 0) spans x and z from 0 to 15, which decides which positions fit the entry.
        out.writeLong(new ChunkPos(0, 0).m_45588_());
        out.m_130130_(1);
        out.m_130064_(pos);
        out.m_130087_(encoded);
        // Any extra bytes follow the single entry, leaving data after it that read has to deal
        // with.
        for (int b : extra) out.writeByte(b);
        return out;
    }

    @Test
    void deltaBatchCoalescesRepeatedUpdatesAndRejectsMalformedPayloads() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = ClientGame.pane(new BlockPos(-28, 64, 40));
        GlassData data = ClientGame.hit(pos);
        GlassDeltaBatch.Stats before = GlassDeltaBatch.stats(game.level);
        // Two updates of one block before the tick ends go out as one entry.
        assertNull(data.m_58483_());
        assertNull(data.m_58483_());
        // The second update of the same block replaced the first, so only one entry is pending.
        assertEquals(1, GlassDeltaBatch.stats(game.level).pending());
        // One tick flushes the batch: one update is counted as coalesced and one entry as sent.
        game.tick();
        GlassDeltaBatch.Stats after = GlassDeltaBatch.stats(game.level);
        assertEquals(before.coalesced() + 1, after.coalesced());
        assertEquals(before.entries() + 1, after.entries());

        assertEquals(1, GlassDeltaBatch.read(payload(new BlockPos(3, 64, 5))).entries().size());
        // A single trailing zero byte after the only entry is enough to be rejected.
        assertThrows(IllegalArgumentException.class, () -> GlassDeltaBatch.read(payload(new BlockPos(3, 64, 5), 0)));
        // x 19 falls in chunk x 1 (19 >> 4 = 1), not in the chunk (0, 0) the payload names, so the
        // entry is rejected.
        assertThrows(IllegalArgumentException.class, () -> GlassDeltaBatch.read(payload(new BlockPos(19, 64, 5))));
    }

    @Test
    void corruptSnapshotLeavesTheClientsGlassAsItWasAndLaterUpdatesStillApply() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = ClientGame.pane(new BlockPos(-32, 64, 40));
        GlassData server = ClientGame.hit(pos);
        assertTrue(ClientGame.synced(pos));
        GlassData client = (GlassData) game.client.f_91073_.m_7702_(pos);
        byte[] before = client.glass().encode();
        CompoundTag corrupt = server.m_5995_();
        // Keeps only the first 9 bytes of a valid encoding, cutting the fracture data short.
        corrupt.m_128382_("Fracture", Arrays.copyOf(server.glass().encode(), 9));
        // The entry is handed straight to the client's receiver instead of being sent by the
        // server.
        GlassDeltaBatch.receiver.accept(new GlassDeltaBatch(new ChunkPos(pos), List.of(new GlassDeltaBatch.Entry(pos, corrupt))));
        // A condition that is never true makes tickUntil simply run all 20 ticks.
        game.tickUntil(() -> false, 20);
        // The client's glass must still encode byte for byte as it did before the bad entry.
        assertArrayEquals(before, client.glass().encode());

        long revision = server.revision();
        Arrow arrow = new Arrow(game.level);
        arrow.m_5602_(game.player);
        ClientGame.spawn(arrow, Vec3.m_82512_(pos).m_82520_(0.3, 0.3, -3.5), new Vec3(0, 0, 3));
        // A rising server revision shows that the new arrow's hit was applied.
        assertTrue(game.tickUntil(() -> server.revision() > revision, 40) >= 0);
        assertTrue(TestGame.tickUntilIdle(200));
        assertTrue(ClientGame.synced(pos));
        // The later update still applies on the client after the rejected one.
        assertFalse(Arrays.equals(before, client.glass().encode()));
    }

    @Test
    void gameplayConfigReachesAJoiningClient() throws Exception {
        ForgeGame game = TestGame.boot();
        // The value is changed through the spec and reloaded, so the server side holds 2.0 before
        // the player joins.
        GlassConfig.HOLE_SIZE.set(2.0);
        GlassConfig.reloadFromSpec();
        try {
            // A client that has not joined holds the defaults; its login phase brings the server's settings.
            GlassConfig.received(GameplayConfig.DEFAULT);
            Connection[] link = new Connection[1];
            // The array lets the packet lambda refer to the connection it is being built for; each
            // packet sent on this link goes to NetworkRegistry.receive.
            link[0] = new Connection(packet -> NetworkRegistry.receive(link[0], packet), false);
            ServerPlayer joining = new ServerPlayer(game.level, "Joining");
            game.server.m_6846_().m_11261_(link[0], joining);
            game.server.m_6846_().m_11286_(joining);
            assertEquals(2.0, GlassConfig.clientCurrent().holeSize());
            assertEquals(GlassConfig.serverCurrent(), GlassConfig.clientCurrent());
        } finally {
            GlassConfig.HOLE_SIZE.set(1.0);
            GlassConfig.reloadFromSpec();
            // After the value is restored to 1.0, one tick is enough for the client to hold it
            // again, as the assertion after the block shows.
            game.tick();
        }
        assertEquals(1.0, GlassConfig.clientCurrent().holeSize());
    }
}
