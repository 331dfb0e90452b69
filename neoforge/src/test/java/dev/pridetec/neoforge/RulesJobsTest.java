package dev.pridetec.neoforge;

import static dev.pridetec.neoforge.ProjectileJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** Job 15: the rules that leave glass alone. */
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
}
