package dev.pridetec.neoforge;

import static dev.pridetec.neoforge.ProjectileJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 15: melee taps, and the rules that leave glass alone. */
class RulesJobsTest {
    private static final BlockPos PROTECTED = new BlockPos(310, 64, 0);

    @Test
    void excludedProtectedAndUngriefableGlassIsLeftAlone() {
        // The test's data pack puts the white stained pane in pridetec:excluded.
        BlockPos excluded = framedPane(new BlockPos(300, 64, 0));
        BlockState stained = Blocks.WHITE_STAINED_GLASS_PANE.defaultBlockState();
        TestGame.place(excluded, stained);
        // A claim: breaking at this position is refused.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> { if (event.getPos().equals(PROTECTED)) event.setCanceled(true); });
        framedPane(PROTECTED);
        // A mob's arrow while mobGriefing is off.
        BlockPos griefed = framedPane(new BlockPos(320, 64, 0));
        GameRules.BooleanValue griefing = TestGame.level().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        griefing.set(false, TestGame.get().server);
        try {
            Arrow[] arrows = {shoot(arrow(), excluded, 3.0), shoot(arrow(), PROTECTED, 3.0), shoot(arrow(), griefed, 3.0)};
            arrows[2].setOwner(new Entity(TestGame.level()) {});
            TestGame.tickUntil(() -> arrows[0].isInGround() && arrows[1].isInGround() && arrows[2].isInGround(), 20);
            TestGame.tickUntilIdle();
            for (Arrow arrow : arrows) assertTrue(arrow.getZ() < 1, "stuck in the glass: " + arrow.position());
        } finally {
            griefing.set(true, TestGame.get().server);
        }
        assertSame(stained, TestGame.level().getBlockState(excluded));
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(PROTECTED).getBlock());
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(griefed).getBlock());
    }

    @Test
    void shortTapCracksGlassWhenMeleeIsOn() {
        BlockPos pane = framedPane(new BlockPos(330, 64, 0)), held = framedPane(new BlockPos(340, 64, 0));
        ServerPlayer player = TestGame.get().player;
        Vec3 home = player.position();
        // The player stands two blocks before the pane, looking at its middle (+z).
        player.setPos(pane.getX() + 0.5, pane.getY() + 0.5 - player.getEyeHeight(), pane.getZ() - 1.5);
        Runnable undo = WorldJobsTest.configure(GlassConfig.MELEE, true);
        try {
            player.gameMode.handleBlockBreakAction(pane, Action.START_DESTROY_BLOCK, Direction.NORTH, 320, 1);
            TestGame.get().tick();
            player.gameMode.handleBlockBreakAction(pane, Action.ABORT_DESTROY_BLOCK, Direction.NORTH, 320, 2);
            TestGame.tickUntilIdle();
            // Mining that is held longer than a tap is no tap (taps are 10 ticks apart at least).
            for (int tick = 0; tick < 10; tick++) TestGame.get().tick();
            player.setPos(player.position().add(held.getX() - pane.getX(), 0, 0));
            player.gameMode.handleBlockBreakAction(held, Action.START_DESTROY_BLOCK, Direction.NORTH, 320, 3);
            for (int tick = 0; tick < 10; tick++) TestGame.get().tick();
            player.gameMode.handleBlockBreakAction(held, Action.ABORT_DESTROY_BLOCK, Direction.NORTH, 320, 4);
            TestGame.tickUntilIdle();
        } finally {
            undo.run();
            player.setPos(home);
        }
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(pane).getBlock());
        assertFalse(data(pane).glass().cracks().isEmpty());
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(held).getBlock());
    }
}
