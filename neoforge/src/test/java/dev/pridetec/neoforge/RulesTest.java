/*
 * Checks the cases where glass must be left alone, and the melee tap that cracks it. Arrows are
 * shot with ProjectileTest's helpers at glass that is excluded in different ways: by a data-pack
 * tag, by a cancelled BreakEvent, by a mob owner while mobGriefing is off, or by the config's
 * block, tag and dimension lists. Each case must end with the vanilla block still in place. The
 * tap test calls ServerPlayerGameMode directly with START and ABORT actions, so the mining hook
 * sees a short tap on one pane and a ten-tick hold on another. Settings a test changes are undone
 * in finally blocks.
 */
package dev.pridetec.neoforge;

import static dev.pridetec.neoforge.ProjectileTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** Melee taps, and the rules that leave glass alone. */
class RulesTest {
    /**
     * A fixed position, because the BreakEvent listener is never removed here and must refuse
     * breaking only at this spot.
     */
    private static final BlockPos PROTECTED = new BlockPos(310, 64, 0);

    @Test
    void excludedProtectedAndUngriefableGlassIsLeftAlone() {
        // The test's data pack puts the white stained pane in pridetec:excluded.
        BlockPos excluded = framedPane(new BlockPos(300, 64, 0));
        // Placed over the plain pane that framedPane put there, keeping its bedrock frame.
        BlockState stained = Blocks.WHITE_STAINED_GLASS_PANE.defaultBlockState();
        TestGame.place(excluded, stained);
        // A claim: breaking at this position is refused.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> { if (event.getPos().equals(PROTECTED)) event.setCanceled(true); });
        framedPane(PROTECTED);
        // A mob's arrow while mobGriefing is off.
        BlockPos griefed = framedPane(new BlockPos(320, 64, 0));
        GameRules.BooleanValue griefing = TestGame.level().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        // Set on the shared server's rules; the finally block turns it back on for later tests.
        griefing.set(false, TestGame.get().server);
        try {
            Arrow[] arrows = {shoot(arrow(), excluded, 3.0), shoot(arrow(), PROTECTED, 3.0), shoot(arrow(), griefed, 3.0)};
            // An anonymous plain entity as owner makes the third arrow a non-player's, which is
            // the case mobGriefing governs.
            arrows[2].setOwner(new Entity(TestGame.level()) {});
            TestGame.tickUntil(() -> arrows[0].isInGround() && arrows[1].isInGround() && arrows[2].isInGround(), 20);
            TestGame.tickUntilIdle();
            // A z under 1 means each arrow stopped at its pane at z 0 instead of reaching the wall
            // at z 4.
            for (Arrow arrow : arrows) assertTrue(arrow.getZ() < 1, "stuck in the glass: " + arrow.position());
        } finally {
            griefing.set(true, TestGame.get().server);
        }
        // Compares the exact state, so the excluded pane kept its stained state unchanged.
        assertSame(stained, TestGame.level().getBlockState(excluded));
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(PROTECTED).getBlock());
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(griefed).getBlock());
    }

    @Test
    void configuredBlockTagAndDimensionListsLeaveGlassAlone() {
        // The test's data pack puts tinted glass in pridetec_test:listed.
        BlockPos glass = glassBlock(new BlockPos(350, 64, 0), Blocks.GLASS), tinted = glassBlock(new BlockPos(352, 64, 0), Blocks.TINTED_GLASS);
        // Two stained blocks: one is shot while only the block list is set, which does not name
        // it; the other is shot while only the dimension list is set.
        BlockPos stained = glassBlock(new BlockPos(354, 64, 0), Blocks.WHITE_STAINED_GLASS), elsewhere = glassBlock(new BlockPos(356, 64, 0), Blocks.WHITE_STAINED_GLASS);
        // One entry is a block id and the other a #-prefixed tag; tinted glass is left alone
        // through the tag.
        Runnable undo = WorldTest.configure(GlassConfig.GLASS_BLACKLIST, List.of("minecraft:glass", "#pridetec_test:listed"));
        try {
            hit(glass, tinted, stained);
        } finally {
            undo.run();
        }
        // With minecraft:overworld listed, the fourth block is asserted to stay untouched, even
        // though stained glass cracks under the block list alone.
        undo = WorldTest.configure(GlassConfig.DIMENSION_BLACKLIST, List.of("minecraft:overworld"));
        try {
            hit(elsewhere);
        } finally {
            undo.run();
        }
        assertSame(Blocks.GLASS, TestGame.level().getBlockState(glass).getBlock());
        assertSame(Blocks.TINTED_GLASS, TestGame.level().getBlockState(tinted).getBlock());
        assertSame(PrideTec.CUBE.get(), TestGame.level().getBlockState(stained).getBlock(), "glass off the list still cracks");
        assertSame(Blocks.WHITE_STAINED_GLASS, TestGame.level().getBlockState(elsewhere).getBlock());
    }

    private static BlockPos glassBlock(BlockPos pos, Block block) {
        // Bedrock below the glass block; place returns the position it was given.
        TestGame.place(pos.below(), Blocks.BEDROCK.defaultBlockState());
        return TestGame.place(pos, block.defaultBlockState());
    }

    /** Shoots an arrow at each block and ticks until they are all stuck and the mod is idle. */
    private static void hit(BlockPos... blocks) {
        // Every arrow is spawned before any tick, so they all fly under the same config.
        List<Arrow> arrows = java.util.Arrays.stream(blocks).map(pos -> shoot(arrow(), pos, 1.5)).toList();
        // Done only once each arrow is stuck and its impact is no longer pending, within 400
        // ticks.
        TestGame.tickUntil(() -> arrows.stream().allMatch(arrow -> arrow.isInGround() && !PaneImpacts.pending(arrow)), 400);
        TestGame.tickUntilIdle();
    }

    @Test
    void shortTapCracksGlassWhenMeleeIsOn() {
        BlockPos pane = framedPane(new BlockPos(330, 64, 0)), held = framedPane(new BlockPos(340, 64, 0));
        ServerPlayer player = TestGame.get().player;
        Vec3 home = player.position();
        // The player stands two blocks before the pane, looking at its middle (+z).
        player.setPos(pane.getX() + 0.5, pane.getY() + 0.5 - player.getEyeHeight(), pane.getZ() - 1.5);
        Runnable undo = WorldTest.configure(GlassConfig.MELEE, true);
        try {
            // START and then, one tick later, ABORT: a tap that the mining hook receives once the
            // game mode has handled each action.
            player.gameMode.handleBlockBreakAction(pane, Action.START_DESTROY_BLOCK, Direction.NORTH, 320, 1);
            TestGame.get().tick();
            player.gameMode.handleBlockBreakAction(pane, Action.ABORT_DESTROY_BLOCK, Direction.NORTH, 320, 2);
            TestGame.tickUntilIdle();
            // Mining that is held longer than a tap is no tap (taps are 10 ticks apart at least).
            for (int tick = 0; tick < 10; tick++) TestGame.get().tick();
            // Moves the player along x by the distance between the two panes, keeping the same aim
            // at the second one.
            player.setPos(player.position().add(held.getX() - pane.getX(), 0, 0));
            player.gameMode.handleBlockBreakAction(held, Action.START_DESTROY_BLOCK, Direction.NORTH, 320, 3);
            // Ten ticks between START and ABORT make this a hold rather than a tap.
            for (int tick = 0; tick < 10; tick++) TestGame.get().tick();
            player.gameMode.handleBlockBreakAction(held, Action.ABORT_DESTROY_BLOCK, Direction.NORTH, 320, 4);
            TestGame.tickUntilIdle();
        } finally {
            undo.run();
            // Puts the player back where it was, for the later tests that share this game.
            player.setPos(home);
        }
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(pane).getBlock());
        assertFalse(data(pane).glass().cracks().isEmpty());
        // The held pane is still a plain vanilla pane, because a hold does not crack glass.
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(held).getBlock());
    }
}
