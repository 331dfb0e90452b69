/*
 * Checks that the operator-only "/pridetec debug tracers" command turns tracing on and off. While
 * it is on, a TaCZ bullet fired through a pane reaches the client as DebugTrace packets, which the
 * overlay counts and draws. Turning it off clears the overlay and stops sending. Traces go only to
 * subscribers within range who keep the operator level, and invalid traces fail to read back. The
 * client receiver hook is wrapped to record traces, and it and the permission level are always
 * restored.
 */
package dev.pridetec.forge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.tacz.guns.entity.EntityKineticBullet;

import dev.pridetec.forge.ClientGame;
import dev.pridetec.forge.DebugTrace;
import dev.pridetec.forge.DebugTracers;
import dev.pridetec.forge.compat.TaczCompat;
import dev.pridetec.stubs.forge.ForgeGame;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** An operator's debug tracers follow TaCZ bullets and the client's overlay draws them. */
class TracersTest {
    static int command(int permission, String command) {
        ForgeGame game = ClientGame.game();
        // The permission level is set before dispatch. The tests read a result of 1 as success and
        // 0 as refusal.
        game.player.permissionLevel = permission;
        return game.server.m_129892_().m_230957_(game.player.m_20203_(), command);
    }

    /** Fires a TaCZ bullet along +z at the pane from 6 blocks away, with stone 3 blocks behind, and ticks until it is gone. */
    static void fire(BlockPos pane) throws InterruptedException {
        // Stone 3 blocks past the pane gives the bullet a block to end on after it crosses the
        // glass.
        ClientGame.game().level.m_46597_(pane.m_7918_(0, 0, 3), Blocks.f_50069_.m_49966_());
        EntityKineticBullet bullet = ClientGame.spawn(new EntityKineticBullet(ClientGame.game().level),
                Vec3.m_82512_(pane).m_82520_(0, 0, -6), new Vec3(0, 0, 2));
        bullet.m_5602_(ClientGame.game().player);
        assertTrue(ClientGame.game().tickUntil(bullet::m_213877_, 100) >= 0);
    }

    @Test
    void operatorsTracersReachTheClientAndAreDrawnUntilTurnedOff() throws Exception {
        ForgeGame game = ClientGame.game();
        assertTrue(TaczCompat.active());
        List<DebugTrace> got = new ArrayList<>();
        Consumer<DebugTrace> overlay = DebugTrace.receiver;
        // Each trace is recorded and then still handed to the original overlay receiver, so
        // drawing is tested too. The finally block puts the original back.
        DebugTrace.receiver = trace -> { got.add(trace); overlay.accept(trace); };
        try {
            assertEquals(1, command(4, "/pridetec debug tracers on"));
            assertTrue(DebugTracers.active());
            long received = DebugTracerOverlay.receivedPackets();
            fire(ClientGame.pane(new BlockPos(12, 64, 40)));
            // One more tick lets the last packets of the flight arrive.
            game.tick();
            // Flight segments and the labelled glass contact reached the client's overlay.
            assertTrue(DebugTracerOverlay.receivedPackets() - received >= 2);
            assertTrue(got.stream().anyMatch(t -> t.label().isEmpty() && !t.clear()));
            // The message supplier prints every recorded trace if no label contains "dmg".
            assertTrue(got.stream().anyMatch(t -> t.label().contains("dmg")), got::toString);
            assertTrue(DebugTracerOverlay.visibleEvents() >= 2);
            Camera camera = new Camera();
            camera.m_90581_(game.player.m_20182_());
            long drawn = DebugTracerOverlay.renderedSegments();
            game.client.f_91060_.renderLevel(camera, 0);
            // Each visible event is drawn as exactly one segment in a single level render.
            assertEquals(DebugTracerOverlay.visibleEvents(), DebugTracerOverlay.renderedSegments() - drawn);

            assertEquals(1, command(4, "/pridetec debug tracers off"));
            game.tick();
            assertEquals(0, DebugTracerOverlay.visibleEvents());
            long sent = DebugTracers.sentPackets();
            fire(ClientGame.pane(new BlockPos(16, 64, 40)));
            // An unchanged sent counter shows that no trace left the server after tracing was
            // turned off.
            assertEquals(sent, DebugTracers.sentPackets());
        } finally {
            // Reset here so that the refusal check below runs as a non-operator.
            game.player.permissionLevel = 0;
            DebugTrace.receiver = overlay;
        }
        // A player who is no operator is refused.
        assertEquals(0, command(0, "/pridetec debug tracers on"));
        assertFalse(DebugTracers.active());
    }

    private static DebugTrace reread(DebugTrace trace) {
        // Each trace is written to a buffer and read back, so the checks in DebugTrace.read are
        // what reject bad values.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        trace.write(buffer);
        return DebugTrace.read(buffer);
    }

    @Test
    void tracesGoOnlyToOperatorsWithin128BlocksAndBadTracesAreRefused() throws Exception {
        ForgeGame game = ClientGame.game();
        assertEquals(1, command(4, "/pridetec debug tracers on"));
        Vec3 at = game.player.m_20182_();
        long sent = DebugTracers.sentPackets();
        try {
            // The pane is about 140 blocks away along z from here, beyond the 128-block range, so
            // nothing is sent.
            game.player.m_146884_(new Vec3(20.5, 64, 180));
            fire(ClientGame.pane(new BlockPos(24, 64, 40)));
            assertEquals(sent, DebugTracers.sentPackets());
        } finally {
            game.player.m_146884_(at);
        }
        // A subscriber who loses the operator level is dropped.
        game.player.permissionLevel = 0;
        // The player is still subscribed but no longer an operator. One tick is enough for the
        // subscription to be dropped.
        game.tick();
        assertFalse(DebugTracers.active());

        Vec3 from = new Vec3(0, 64, 0);
        // A 200-block segment on layer 3 reads back intact. A 300-block length, a NaN coordinate
        // and layer 129 are each refused.
        assertEquals(3, reread(new DebugTrace(from, new Vec3(0, 64, 200), 3, "glass", false)).layer());
        assertThrows(IllegalArgumentException.class, () -> reread(new DebugTrace(from, new Vec3(0, 64, 300), 0, "", false)));
        assertThrows(IllegalArgumentException.class, () -> reread(new DebugTrace(from, new Vec3(Double.NaN, 64, 0), 0, "", false)));
        assertThrows(IllegalArgumentException.class, () -> reread(new DebugTrace(from, from, 129, "", false)));
    }
}
