/*
 * Tests that a short mining tap cracks a pane only while the MELEE server setting is on and the
 * press is brief. tap moves the player in front of the pane and sends a start action, then an
 * abort after the given number of ticks, which reaches the mod through GameModeMining. The
 * player's position is put back afterwards, so later tests find the player where it was.
 */
package dev.pridetec.forge;

import static dev.pridetec.forge.Gameplay.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.stubs.forge.ForgeGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A short mining tap on glass cracks it, when the server config enables melee. */
class MeleeTest {
    /** The player, a block and a half in front of pos and looking at it, presses on it for held ticks, then lets go. */
    static void tap(BlockPos pos, int held) throws InterruptedException {
        ForgeGame game = TestGame.boot();
        Vec3 home = game.player.m_20182_();
        try {
            // Subtracting the standing eye height of 1.62 puts the player's eyes level with the
            // pane's centre, 1.5 blocks back on the -z side.
            game.player.m_146884_(Vec3.m_82512_(pos).m_82520_(0, -1.62, -1.5));
            game.player.m_146922_(0);
            // Zero yaw and pitch face the player level along +z, at the pane.
            game.player.m_146926_(0);
            game.player.f_8941_.m_214168_(pos, Action.START_DESTROY_BLOCK, Direction.NORTH, 320, 1);
            for (int i = 0; i < held; i++) game.tick();
            // The abort ends the press; its sequence number 2 follows the start's 1.
            game.player.f_8941_.m_214168_(pos, Action.ABORT_DESTROY_BLOCK, Direction.NORTH, 320, 2);
            settle();
        } finally {
            game.player.m_146884_(home);
        }
    }

    @Test
    void shortTapCracksPane() throws Exception {
        BlockPos pos = pane(new BlockPos(1400, 64, 0));
        try (var melee = set(GlassConfig.MELEE, true)) {
            tap(pos, 1);
        }
        assertSame(PrideTec.PANE.get(), TestGame.level().m_8055_(pos).m_60734_());
        assertFalse(data(pos).glass().cracks().isEmpty());
        assertEquals(1, data(pos).glass().remainingArea(), 1e-9, "a tap only cracks");
    }

    @Test
    void longPressOrMeleeOffLeavesPaneAlone() throws Exception {
        BlockPos held = pane(new BlockPos(1410, 64, 0)), off = pane(new BlockPos(1420, 64, 0));
        try (var melee = set(GlassConfig.MELEE, true)) {
            // Five ticks of holding is expected to be too long to count as a tap.
            tap(held, 5);
        }
        // Outside set, MELEE keeps its current value, which must not allow melee for this pane to
        // stay whole.
        tap(off, 1);
        assertSame(Blocks.f_50185_, TestGame.level().m_8055_(held).m_60734_(), "held too long to be a tap");
        assertSame(Blocks.f_50185_, TestGame.level().m_8055_(off).m_60734_(), "melee off");
    }
}
