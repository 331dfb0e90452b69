/*
 * Checks that an arrow aimed at glass leaves it untouched in three guarded cases and under each
 * block or dimension list. Every case builds its glass at its own x in the shared booted game,
 * shoots, waits with settle, and asks leftAlone. Settings, listeners and game rules changed for a
 * case are handed back in finally or try-with-resources blocks, so a failed assertion does not
 * carry them into later tests in the same JVM.
 */
package dev.pridetec.forge;

import static dev.pridetec.forge.Gameplay.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.stubs.forge.ForgeGame;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** What the rules keep from harm. */
class RulesTest {
    /** Shoots a cracking arrow at pos and reports whether the glass there was left as it was. */
    static boolean leftAlone(BlockPos pos, Arrow arrow) throws InterruptedException {
        // The state is read before settle so that any change the impact makes shows up as a
        // different state in the identity check below.
        BlockState before = TestGame.level().m_8055_(pos);
        settle();
        // All three must hold: a block that kept its state but gained glass data counts as harmed,
        // and so does an arrow that flew on instead of sticking.
        return TestGame.level().m_8055_(pos) == before && data(pos) == null && arrow.inGround();
    }

    @Test
    void excludedBlockProtectedPlaceAndMobWithoutGriefingLeaveGlassAlone() throws Exception {
        ForgeGame game = TestGame.boot();
        // A block in the pridetec:excluded tag (the test data pack lists tinted glass).
        BlockPos tinted = new BlockPos(1300, 64, 0);
        TestGame.place(tinted.m_121945_(Direction.DOWN), Blocks.f_50069_.m_49966_());
        TestGame.place(tinted, Blocks.f_152498_.m_49966_());
        assertTrue(leftAlone(tinted, arrow(tinted, 0, 0, 2)), "excluded");
        // A place a protection mod guards: it cancels the player's break there.
        BlockPos guarded = pane(new BlockPos(1310, 64, 0));
        // Cancels only the break at the guarded position, so no other position in the shared game
        // is affected.
        Consumer<BlockEvent.BreakEvent> claim = event -> { if (event.getPos().equals(guarded)) event.setCanceled(true); };
        MinecraftForge.EVENT_BUS.addListener(claim);
        try {
            assertTrue(leftAlone(guarded, arrow(guarded, 0, 0, 2)), "protected");
            // With the protection setting off for this block, the same cancelling listener no
            // longer stops the crack.
            try (var bypass = set(GlassConfig.RESPECT_PROTECTION, false)) {
                arrow(guarded, 0, 0, 2);
                settle();
                assertNotNull(data(guarded), "unless protection is not respected");
            }
        } finally {
            // Runs whether or not the assertions pass, so the cancelling listener is handed to
            // unregister before the next case.
            MinecraftForge.EVENT_BUS.unregister(claim);
        }
        // A mob's arrow while mobGriefing is off.
        BlockPos mobbed = pane(new BlockPos(1320, 64, 0));
        GameRules.BooleanValue griefing = game.level.m_46469_().m_46170_(GameRules.f_46132_);
        griefing.m_46246_(false, game.server);
        try {
            Arrow arrow = arrow(mobbed, 0, 0, 2);
            // The shooter is an anonymous LivingEntity rather than the player, so the arrow has a
            // non-player owner.
            arrow.m_5602_(TestGame.spawn(new LivingEntity(game.level) {}, arrow.m_20182_(), net.minecraft.world.phys.Vec3.f_82478_));
            assertTrue(leftAlone(mobbed, arrow), "no griefing");
        } finally {
            // The rule is set back to true even on failure, since every later test shares this
            // game.
            griefing.m_46246_(true, game.server);
        }
    }

    @Test
    void blockAndDimensionListsLeaveGlassAlone() throws Exception {
        // x grows by 10 before each use: 1340 and 1350 for the two block-list entries, 1360 for
        // the dimension entry, then 1370 for the whitelist case.
        int x = 1330;
        for (var list : List.of(GlassConfig.GLASS_BLACKLIST, GlassConfig.DIMENSION_BLACKLIST))
            for (String entry : list == GlassConfig.GLASS_BLACKLIST ? List.of("minecraft:glass_pane", "#pridetec:listed") : List.of("minecraft:overworld")) {
                BlockPos pos = pane(new BlockPos(x += 10, 64, 0));
                // Each list holds one entry at a time, so each assertion shows that this single
                // entry is enough on its own.
                try (var listed = set(list, List.of(entry))) {
                    assertTrue(leftAlone(pos, arrow(pos, 0, 0, 2)), entry);
                }
            }
        // And a whitelist that names another block.
        BlockPos pos = pane(new BlockPos(x + 10, 64, 0));
        try (var listed = set(GlassConfig.GLASS_WHITELIST, List.of("minecraft:glass"))) {
            assertTrue(leftAlone(pos, arrow(pos, 0, 0, 2)), "not whitelisted");
        }
    }
}
