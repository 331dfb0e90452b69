/*
 * Tests how projectiles and entities meet panes and glass blocks. Arrows crack a pane, and are
 * held still while the job runs, then stop or fly on through the hole. A stale job result is
 * dropped when the block changes, a snowball bounces, a fireball leaves heat, an arrow holes a
 * glass block, and items and arrows are blocked or let through by the pane's remaining collision
 * shape. Each test works at its own coordinates and settles before checking.
 */
package dev.pridetec.forge;

import static dev.pridetec.forge.Gameplay.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.stubs.forge.ForgeGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Projectiles at panes and glass blocks, and what passes through the holes. */
class ProjectileTest {
    @Test
    void arrowCracksPaneWhileHeldThenStopsOrFliesThroughItsHole() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = pane(new BlockPos(1000, 64, 0));
        Arrow slow = arrow(pos, 0, 0, 1.5);
        assertTrue(game.tickUntil(() -> PaneImpacts.pending(slow), 10) >= 0);
        // While its impact is pending, the arrow has zero motion.
        assertEquals(Vec3.f_82478_, slow.m_20184_(), "held still while its job runs");
        settle();
        assertSame(PrideTec.PANE.get(), game.level.m_8055_(pos).m_60734_());
        assertFalse(data(pos).glass().cracks().isEmpty());
        // 0.4375 is 7/16, the front face of a pane two sixteenths thick at the block's centre.
        assertTrue(slow.inGround() && slow.m_20189_() < pos.m_123343_() + 0.4375, "stopped in front of the pane");
        Arrow fast = arrow(pos, 0, 0, 3);
        settle();
        assertFalse(data(pos).glass().removed().isEmpty(), "a hole");
        // The faster arrow leaves a hole and carries on past the pane's back, not stuck in it.
        assertTrue(fast.m_20189_() > pos.m_123343_() + 1 && !fast.inGround(), "flew on through the hole");
    }

    @Test
    void heldArrowIsReleasedWhenItsGlassChangesWhileTheJobRuns() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = pane(new BlockPos(1005, 64, 0));
        Arrow arrow = arrow(pos, 0, 0, 1.5);
        assertTrue(game.tickUntil(() -> PaneImpacts.pending(arrow), 10) >= 0);
        // The job has started; the pane is swapped for stone before its result lands.
        TestGame.place(pos, Blocks.f_50069_.m_49966_());
        settle();
        assertFalse(PaneImpacts.pending(arrow));
        assertSame(Blocks.f_50069_, game.level.m_8055_(pos).m_60734_(), "the stale result was dropped");
        assertTrue(arrow.inGround() && arrow.m_20189_() < pos.m_123343_(), "the arrow flew on and stuck in the stone");
    }

    @Test
    void snowballBouncesOffAndFireballScorches() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = pane(new BlockPos(1010, 64, 0));
        Snowball snowball = TestGame.spawn(new Snowball(game.level), Vec3.m_82512_(pos).m_82520_(0, 0, -2), new Vec3(0, 0, 1));
        // A negative z speed after starting at +1 means it bounced back.
        assertTrue(game.tickUntil(() -> snowball.m_20184_().f_82481_ < 0, 5) >= 0, "bounced back");
        assertTrue(game.tickUntil(snowball::m_213877_, 6) >= 0, "its hit lands a few ticks later");
        assertSame(Blocks.f_50185_, game.level.m_8055_(pos).m_60734_(), "and leaves the pane whole");
        SmallFireball fire = TestGame.spawn(new SmallFireball(game.level), Vec3.m_82512_(pos).m_82520_(0, 0, -2), new Vec3(0, 0, 1));
        settle();
        assertTrue(fire.m_213877_());
        // The fireball leaves the pane one unit of heat and no other change.
        assertEquals(1, data(pos).heat());
    }

    @Test
    void arrowCracksGlassBlock() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = new BlockPos(1020, 64, 0);
        // The stone below supports the glass block, so the hit cracks it instead of collapsing it
        // as in GlassLifeTest.
        TestGame.place(pos.m_121945_(Direction.DOWN), Blocks.f_50069_.m_49966_());
        TestGame.place(pos, Blocks.f_50058_.m_49966_());
        arrow(pos, 0, 0, 2);
        settle();
        assertSame(PrideTec.CUBE.get(), game.level.m_8055_(pos).m_60734_());
        assertEquals(1, data(pos).volume().impacts().size());
        assertTrue(data(pos).volume().remainingVolume() < 1, "a hole through the block");
    }

    @Test
    void arrowsAndEntitiesPassThroughHoleButNotThePane() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = pane(new BlockPos(1030, 64, 0));
        // Arrows at and around the centre until the hole leaves room for an item (0.25 wide).
        Vec3 hole = null;
        for (int shot = 0; shot < 4 && hole == null; shot++) {
            // The offsets run (0,0), (0.25,0), (0,0.25), (0.25,0.25), stopping early once a hole
            // is found.
            arrow(pos, shot % 2 * 0.25, shot / 2 * 0.25, 4);
            settle();
            // Slides a 0.25 square window in 1/16 steps over the pane; u = 12 places it from 0.75
            // to 1.0.
            for (int u = 0; u <= 12 && hole == null; u++) for (int v = 0; v <= 12 && hole == null; v++) {
                // Shrinking by 1e-6 keeps boxes that only touch the window's edge from counting as
                // blocking it.
                AABB window = new AABB(u / 16.0, v / 16.0, 0, u / 16.0 + 0.25, v / 16.0 + 0.25, 1).m_82400_(-1e-6);
                // The hole point is the window's centre in x and its bottom in y, where an item
                // 0.25 wide and sitting on it fits.
                if (data(pos).collision().m_83299_().stream().noneMatch(window::m_82381_)) hole = new Vec3(u / 16.0 + 0.125, v / 16.0, 0);
            }
        }
        assertNotNull(hole, "a hole an item fits through");
        // And a corner still glass.
        GlassData data = data(pos);
        Vec3 glass = null;
        for (Vec3 corner : new Vec3[] {new Vec3(.15, .15, 0), new Vec3(.85, .15, 0), new Vec3(.15, .7, 0), new Vec3(.85, .7, 0)})
            if (glass == null && data.solid(corner.f_82479_, corner.f_82480_, .5) && data.solid(corner.f_82479_, corner.f_82480_ + .25, .5)) glass = corner;
        assertNotNull(glass, "glass left in a corner");
        ItemEntity passes = TestGame.spawn(new ItemEntity(game.level), Vec3.m_82528_(pos).m_82549_(hole).m_82520_(0, 0, -0.5), Vec3.f_82478_);
        ItemEntity blocked = TestGame.spawn(new ItemEntity(game.level), Vec3.m_82528_(pos).m_82549_(glass).m_82520_(0, 0, -0.5), Vec3.f_82478_);
        passes.m_6478_(MoverType.SELF, new Vec3(0, 0, 2));
        blocked.m_6478_(MoverType.SELF, new Vec3(0, 0, 2));
        // The item starts 0.5 before the block's low z and moves its full 2 blocks, to z + 1.5.
        assertEquals(pos.m_123343_() + 1.5, passes.m_20189_(), 1e-9, "the item passes through the hole");
        // The blocked item stops with its half-width of 0.125 short of the pane's front face at
        // 7/16.
        assertEquals(pos.m_123343_() + 0.4375 - 0.125, blocked.m_20189_(), 1e-9, "and is stopped by the glass beside it");
        // Arrows (fired level, they drop a little on the way): one through the hole untouched, one at the glass stopped.
        long revision = data.revision();
        // Subtracting 0.5 undoes arrow()'s centring on the block; aiming 0.2 higher allows for the
        // drop of a speed 1 arrow.
        Arrow through = arrow(pos, hole.f_82479_ - 0.5, hole.f_82480_ + 0.2 - 0.5, 1), stopped = arrow(pos, glass.f_82479_ - 0.5, glass.f_82480_ + 0.2 - 0.5, 1);
        settle();
        assertTrue(through.m_20189_() > pos.m_123343_() + 1, "an arrow through the hole");
        assertTrue(stopped.inGround() && stopped.m_20189_() < pos.m_123343_() + 0.4375, "an arrow stopped by the pane");
        // The revision rises by exactly one, so the arrow through the hole changed nothing.
        assertEquals(revision + 1, data.revision(), "only the arrow that hit glass changed it");
    }
}
