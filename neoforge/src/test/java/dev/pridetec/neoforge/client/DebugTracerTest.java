/*
 * Checks four things about the debug tracers command: it is refused without operator rights; once
 * on, a TaCZ bullet's flight and glass contacts reach DebugTrace.receiver and the client overlay
 * draws more segments; turning it off sends a clear and stops later traces; and an operator who
 * loses rights has tracers switched off. The receiver wrapper and permission level 0 are restored
 * in finally.
 */
package dev.pridetec.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.entity.EntityKineticBullet;

import dev.pridetec.neoforge.DebugTrace;
import dev.pridetec.neoforge.DebugTracers;
import dev.pridetec.neoforge.SyncTest;
import dev.pridetec.neoforge.TestGame;
import dev.pridetec.stubs.neoforge.StandInGame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** An operator's debug tracers show TaCZ bullets' paths and glass contacts on the client. */
class DebugTracerTest {
    /** A bullet flies at a framed pane with a wall behind (within the 128 blocks traces reach around the player at the origin). */
    static void fire(BlockPos pane) {
        SyncTest.frame(pane);
        // Stone 3 blocks behind the pane stops the bullet, so it is removed and the wait ends.
        TestGame.place(pane.offset(0, 0, 3), Blocks.STONE.defaultBlockState());
        // Starts 6.5 blocks before the pane, moving +z at 2 per tick.
        EntityKineticBullet bullet = TestGame.spawn(new EntityKineticBullet(TestGame.level(), pane.getX() + 0.5, pane.getY() + 0.5, pane.getZ() - 6.5, new Vec3(0, 0, 2), 8));
        TestGame.tickUntil(bullet::isRemoved, 400);
        TestGame.tickUntilIdle();
    }

    int command(String line) throws CommandSyntaxException {
        StandInGame game = TestGame.get();
        // Returns the command's result, which the test expects to be 1. A refused command throws
        // CommandSyntaxException instead.
        return game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), line);
    }

    @Test
    void operatorsTracersReachTheOverlayUntilOff() throws Exception {
        StandInGame game = TestGame.get();
        List<DebugTrace> received = new ArrayList<>();
        Consumer<DebugTrace> overlay = DebugTrace.receiver;
        DebugTrace.receiver = trace -> { received.add(trace); overlay.accept(trace); };
        try {
            assertThrows(CommandSyntaxException.class, () -> command("/pridetec debug tracers on"), "no operator");
            game.player.setPermissionLevel(Commands.LEVEL_GAMEMASTERS);
            assertEquals(1, command("/pridetec debug tracers on"));
            fire(new BlockPos(-40, 70, -40));
            // Flight traces carry an empty label and no clear flag; glass contacts carry labels
            // starting "glass ".
            assertTrue(received.stream().anyMatch(t -> t.label().isEmpty() && !t.clear()), "flight");
            assertTrue(received.stream().anyMatch(t -> t.label().startsWith("glass ")), "glass contact");
            // The overlay's segment count is taken before one client render, so any rise comes
            // from that render.
            long drawn = DebugTracerOverlay.renderedSegments();
            game.client.renderLevel(new Matrix4f(), new Matrix4f());
            assertTrue(DebugTracerOverlay.renderedSegments() > drawn);

            assertEquals(1, command("/pridetec debug tracers off"));
            // Turning tracers off sends a clear as the very last trace.
            assertTrue(received.getLast().clear());
            int before = received.size();
            // A second shot 4 blocks west must add no traces at all.
            fire(new BlockPos(-44, 70, -40));
            assertEquals(before, received.size());
            // An operator who stops being one is no longer sent traces.
            command("/pridetec debug tracers on");
            game.player.setPermissionLevel(0);
            // One server tick is enough for the lost permission to switch tracers off.
            game.tick();
            assertFalse(DebugTracers.active());
        } finally {
            DebugTrace.receiver = overlay;
            game.player.setPermissionLevel(0);
        }
    }
}
