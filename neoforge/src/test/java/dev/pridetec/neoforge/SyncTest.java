package dev.pridetec.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.neoforge.client.ShardParticle;
import dev.pridetec.stubs.neoforge.StandInGame;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** What the server does to glass, and its gameplay config, reach the client. */
public class SyncTest {
    /** A glass pane in a stone frame (below and on both sides: the pane runs along x). */
    public static BlockPos frame(BlockPos pane) {
        TestGame.place(pane, Blocks.GLASS_PANE.defaultBlockState());
        for (BlockPos stone : new BlockPos[] {pane.below(), pane.relative(Direction.WEST), pane.relative(Direction.EAST)})
            TestGame.place(stone, Blocks.STONE.defaultBlockState());
        return pane;
    }

    /** A framed pane, and an arrow flying at it from 3.5 blocks south; returns the arrow. */
    public static Arrow shoot(BlockPos pane, double speed) {
        frame(pane);
        Arrow arrow = new Arrow(TestGame.level(), pane.getX() + 0.5, pane.getY() + 0.5, pane.getZ() - 3.5, ItemStack.EMPTY);
        arrow.setOwner(TestGame.get().player);
        arrow.setDeltaMovement(0, 0, speed);
        return TestGame.spawn(arrow);
    }

    /** Ticks (calling beforeTick before each) until the arrow's hit on the pane is done. */
    public static GlassData hit(BlockPos pane, Arrow arrow, Runnable beforeTick) {
        BooleanSupplier done = () -> TestGame.level().getBlockEntity(pane) instanceof GlassData && !PaneImpacts.pending(arrow)
                && PaneImpacts.stats(TestGame.level()).queued() == 0 && PaneImpacts.stats(TestGame.level()).inFlight() == 0;
        TestGame.tickUntil(() -> { beforeTick.run(); return done.getAsBoolean(); }, 400);
        return (GlassData) TestGame.level().getBlockEntity(pane);
    }

    /** A framed pane that an explosion half a block south of it shatters; returns the shard particles the client made. */
    public static long shatter(BlockPos pane) {
        StandInGame game = TestGame.get();
        frame(pane);
        long before = ShardParticle.createdParticles();
        game.level.explode(null, pane.getX() + 0.5, pane.getY() + 0.5, pane.getZ() - 0.4, 6, Explosion.BlockInteraction.DESTROY);
        TestGame.tickUntilIdle();
        game.tick();
        assertTrue(game.level.getBlockState(pane).isAir(), "shattered");
        return ShardParticle.createdParticles() - before;
    }

    public static boolean sameOnClient(BlockPos pos, GlassData server) {
        return TestGame.get().client.level.getBlockEntity(pos) instanceof GlassData client
                && Arrays.equals(client.glass().encode(), server.glass().encode());
    }

    @Test
    void crackedGlassReachesClientByDeltaBatchAndByVanillaPacket() {
        StandInGame game = TestGame.get();
        GlassDeltaBatch.Stats before = GlassDeltaBatch.stats(game.level);
        BlockPos pane = new BlockPos(200, 64, 200);
        GlassData server = hit(pane, shoot(pane, 3.0), () -> {});
        assertFalse(server.glass().cracks().isEmpty());
        TestGame.tickUntil(() -> sameOnClient(pane, server), 400);
        GlassDeltaBatch.Stats batched = GlassDeltaBatch.stats(game.level);
        assertTrue(batched.packets() > before.packets() && batched.fallback() == before.fallback());

        // A busy tick fills the delta queue (2048 glass updates): the hit goes out as the vanilla packet.
        BlockPos[] fillers = new BlockPos[GlassDeltaBatch.MAX_PENDING];
        for (int i = 0; i < fillers.length; i++) fillers[i] = TestGame.place(new BlockPos(1000 + 2 * (i % 32), 100 + i / 32, 1000), PrideTec.PANE.get().defaultBlockState());
        BlockPos other = new BlockPos(204, 64, 200);
        GlassData full = hit(other, shoot(other, 3.0), () -> {
            for (BlockPos filler : fillers) game.level.sendBlockUpdated(filler, game.level.getBlockState(filler), game.level.getBlockState(filler), Block.UPDATE_ALL);
        });
        for (BlockPos filler : fillers) TestGame.place(filler, Blocks.AIR.defaultBlockState());
        assertFalse(full.glass().cracks().isEmpty());
        assertTrue(GlassDeltaBatch.stats(game.level).fallback() > batched.fallback());
        TestGame.tickUntil(() -> sameOnClient(other, full), 400);
    }

    @Test
    void gameplayConfigReachesClientsAtLoginAndOnReload() throws Exception {
        StandInGame game = TestGame.get();
        // A client without the mod is turned away in the configuration phase.
        ServerPlayer vanilla = game.join(Set.of());
        assertFalse(vanilla.connection.isConnected());
        assertTrue(vanilla.connection.getDisconnectReason().getString().contains(GlassNetwork.PROTOCOL));
        assertFalse(game.server.getPlayerList().getPlayers().contains(vanilla));
        try {
            // The file changes; the watcher's reload reaches players in play only at the next server tick.
            ConfigTest.reload(GlassConfig.SPEC, "holeSize", 2.0);
            assertEquals(2.0, GlassConfig.serverCurrent().holeSize());
            var level = game.client.level;
            var local = game.client.player;
            ServerPlayer joined = game.join(NetworkRegistry.channels());
            // The configuration task handed the new config to the joining client, which answered.
            assertEquals(GlassConfig.serverCurrent(), GlassConfig.clientCurrent());
            assertTrue(game.server.getPlayerList().getPlayers().contains(joined));
            // It leaves again, and the test's client goes back to the game's first connection.
            game.server.getPlayerList().remove(joined);
            game.client.level = level;
            game.client.player = local;
            ConfigTest.reload(GlassConfig.SPEC, "holeSize", 3.0);
            assertEquals(2.0, GlassConfig.clientCurrent().holeSize());
            game.tick();
            assertEquals(3.0, GlassConfig.clientCurrent().holeSize());
        } finally {
            ConfigTest.reload(GlassConfig.SPEC, "holeSize", 1.0);
            game.tick();
        }
    }

    @Test
    void heldArrowIsHeldOnTheClientToo() {
        StandInGame game = TestGame.get();
        BlockPos pane = new BlockPos(230, 64, 200);
        Arrow arrow = shoot(pane, 3.0);
        Entity copy = game.client.level.getEntity(arrow.getId());
        assertInstanceOf(Arrow.class, copy);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 100);
        // While the server holds its arrow, the client's copy waits at the same place through the client's ticks.
        for (int tick = 0; tick < 2 && PaneImpacts.pending(arrow); tick++) {
            assertTrue(copy.getPersistentData().getBoolean("pridetec:held"));
            assertEquals(arrow.position(), copy.position());
            game.tick();
        }
        hit(pane, arrow, () -> {});
        assertFalse(copy.getPersistentData().getBoolean("pridetec:held"));
    }

    static <T> void rejected(StreamCodec<FriendlyByteBuf, T> codec, Consumer<FriendlyByteBuf> bytes) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        bytes.accept(buffer);
        assertThrows(IllegalArgumentException.class, () -> codec.decode(buffer));
    }

    /** A delta entry as it goes on the wire: position, then the length-prefixed tag. */
    static void entry(FriendlyByteBuf buf, BlockPos pos) {
        FriendlyByteBuf tag = new FriendlyByteBuf(Unpooled.buffer());
        tag.writeNbt(new CompoundTag());
        byte[] bytes = new byte[tag.readableBytes()];
        tag.readBytes(bytes);
        buf.writeBlockPos(pos).writeByteArray(bytes);
    }

    @Test
    void malformedPayloadsAreRejectedWhenRead() {
        var delta = GlassNetwork.DeltaPayload.CODEC;
        BlockPos pos = new BlockPos(1, 64, 1);
        // Trailing bytes, no entries, over the packet cap, an entry outside the batch's chunk, one position twice.
        rejected(delta, buf -> { buf.writeLong(0).writeVarInt(1); entry(buf, pos); buf.writeByte(0); });
        rejected(delta, buf -> buf.writeLong(0).writeVarInt(0));
        rejected(delta, buf -> buf.writeBytes(new byte[GlassDeltaBatch.MAX_PACKET_BYTES + 1]));
        rejected(delta, buf -> { buf.writeLong(new ChunkPos(1, 0).toLong()).writeVarInt(1); entry(buf, pos); });
        rejected(delta, buf -> { buf.writeLong(0).writeVarInt(2); entry(buf, pos); entry(buf, pos); });
        // Shards: more than 10 shapes, a shape of 2 vertices; a shatter about a fourth axis; a trace longer than 256 blocks.
        Consumer<FriendlyByteBuf> shardHead = buf -> buf.writeBlockPos(pos).writeVarInt(1).writeLong(0).writeLong(0).writeDouble(0).writeDouble(0).writeDouble(0);
        rejected(GlassNetwork.ShardPayload.CODEC, shardHead.andThen(buf -> buf.writeVarInt(11)));
        rejected(GlassNetwork.ShardPayload.CODEC, shardHead.andThen(buf -> buf.writeVarInt(1).writeByte(2).writeDouble(0.5).writeVarInt(2)));
        rejected(GlassNetwork.ShatterPayload.CODEC, buf -> buf.writeBlockPos(pos).writeVarInt(1).writeDouble(0).writeDouble(0).writeDouble(0).writeByte(3));
        rejected(GlassNetwork.TracePayload.CODEC, buf -> new DebugTrace(Vec3.ZERO, new Vec3(0, 300, 0), 0, "", false).write(buf));
    }
}
