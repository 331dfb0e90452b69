/*
 * Fires projectiles at panes and glass blocks in the shared test game and checks what follows: the
 * block the pane becomes, its cracks, holes and heat, and where the projectile ends up. framedPane
 * builds the target, and shoot places a projectile owned by the player in front of it, flying
 * along +z. Each test ticks until PaneImpacts no longer reports the projectile pending and the
 * game is idle, then reads GlassData from the block entity. The last test opens a hole with an
 * explosion and scans the collision boxes to find an open point and a solid point to aim at.
 */
package dev.pridetec.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Projectiles on panes and on glass blocks, and what passes a hole. */
class ProjectileTest {
    /** A pane at pos in a bedrock frame (below and both sides along x), with a bedrock wall 4 behind it. */
    static BlockPos framedPane(BlockPos pos) {
        TestGame.place(pos, Blocks.GLASS_PANE.defaultBlockState());
        for (BlockPos frame : new BlockPos[] {pos.below(), pos.relative(Direction.WEST), pos.relative(Direction.EAST)})
            TestGame.place(frame, Blocks.BEDROCK.defaultBlockState());
        // A 3×3 bedrock wall (x and y from -1 to 1) four blocks behind: an arrow that gets through
        // the pane sticks there, so a z beyond pane + 3 means it passed.
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) TestGame.place(pos.offset(x, y, 4), Blocks.BEDROCK.defaultBlockState());
        return pos;
    }

    /** The projectile, owned by the player, 3.5 blocks before the block's centre, flying at it along +z. */
    static <P extends Projectile> P shoot(P projectile, BlockPos target, double speed) {
        return shoot(projectile, target, 0.5, 0.5, speed);
    }

    /** The same, aimed at (x, y) of the block's north face. */
    static <P extends Projectile> P shoot(P projectile, BlockPos target, double x, double y, double speed) {
        // target.getZ() - 3.5 puts the projectile 3.5 blocks before the block's north face, 4
        // before its centre. x and y are fractions of the block, so (0.5, 0.5) aims at the face's
        // centre.
        projectile.setPos(target.getX() + x, target.getY() + y, target.getZ() - 3.5);
        projectile.setOwner(TestGame.get().player);
        projectile.setDeltaMovement(0, 0, speed);
        return TestGame.spawn(projectile);
    }

    static Arrow arrow() {
        // Spawned at the origin with an empty stack; shoot then moves it into place.
        return new Arrow(TestGame.level(), 0, 0, 0, ItemStack.EMPTY);
    }

    static GlassData data(BlockPos pos) {
        // Null when the block at pos has no GlassData entity, such as a pane the mod never
        // changed.
        return TestGame.level().getBlockEntity(pos) instanceof GlassData data ? data : null;
    }

    @Test
    void arrowHolesPaneIsHeldThenFliesThrough() {
        BlockPos pane = framedPane(new BlockPos(100, 64, 0));
        Arrow arrow = shoot(arrow(), pane, 3.0);
        // First waits, for up to 10 ticks, for the impact to be registered; the arrow's position
        // at that moment is where it is held.
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        Vec3 held = arrow.position();
        TestGame.tickUntil(() -> {
            // On every tick that the impact is still pending, the arrow must not have moved; the
            // loop ends once it is released.
            if (PaneImpacts.pending(arrow)) assertEquals(held, arrow.position(), "held still while the mod works");
            return !PaneImpacts.pending(arrow);
        }, 400);
        TestGame.tickUntilIdle();
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(pane).getBlock());
        GlassState glass = data(pane).glass();
        assertFalse(glass.cracks().isEmpty());
        // (0.5, 0.5) is the point on the face where the centred arrow struck.
        assertFalse(glass.solid(0.5, 0.5), "holed where it hit");
        TestGame.tickUntil(() -> arrow.isInGround(), 40);
        // A z past pane + 3 can only be at the bedrock wall at pane + 4, so the arrow went through
        // the hole.
        assertTrue(arrow.getZ() > pane.getZ() + 3, "flew on through the hole to the wall: " + arrow.position());
    }

    @Test
    void weakArrowCracksWithoutHoleAndStops() {
        BlockPos pane = framedPane(new BlockPos(105, 64, 0));
        // At speed 1.0 instead of 3.0, the impact cracks the pane but removes nothing.
        Arrow arrow = shoot(arrow(), pane, 1.0);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        TestGame.tickUntil(() -> !PaneImpacts.pending(arrow), 400);
        TestGame.tickUntilIdle();
        GlassState glass = data(pane).glass();
        assertFalse(glass.cracks().isEmpty());
        // removed() is a bit set, so a cardinality of zero means no part of the glass was removed
        // and there is no hole.
        assertEquals(0, glass.removed().cardinality());
        TestGame.tickUntil(arrow::isInGround, 5);
        // The expected z is 0.4375 into the block less 0.05; for this pane at z 0 that is 0.3875,
        // allowed to be off by 0.01.
        assertEquals(pane.getZ() + 0.4375 - 0.05, arrow.getZ(), 0.01, "stuck just before the glass");
    }

    @Test
    void bluntBouncesHeatScorchesWindCracks() {
        BlockPos snowPane = framedPane(new BlockPos(110, 64, 0));
        Snowball snowball = shoot(new Snowball(TestGame.level(), 0, 0, 0), snowPane, 1.0);
        // A negative z velocity means the snowball has turned back off the pane, and this is
        // checked before it is removed.
        TestGame.tickUntil(() -> snowball.getDeltaMovement().z < 0, 10);
        assertFalse(snowball.isRemoved(), "bounced back off the pane");
        TestGame.tickUntil(snowball::isRemoved, 10);

        BlockPos firePane = framedPane(new BlockPos(120, 64, 0));
        SmallFireball fireball = shoot(new SmallFireball(TestGame.level(), 0, 0, 0), firePane, 1.0);
        BlockPos windPane = framedPane(new BlockPos(130, 64, 0));
        // An anonymous subclass, because AbstractWindCharge is abstract.
        AbstractWindCharge wind = shoot(new AbstractWindCharge(TestGame.level(), 0, 0, 0) {}, windPane, 1.0);
        TestGame.tickUntil(() -> fireball.isRemoved() && wind.isRemoved(), 10);
        TestGame.tickUntilIdle();

        // The snowball's pane was never turned into a mod block, so no GlassData is read for it.
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(snowPane).getBlock(), "a snowball does no damage");
        for (BlockPos pos : new BlockPos[] {firePane, windPane}) {
            GlassState glass = data(pos).glass();
            assertFalse(glass.cracks().isEmpty(), "cracked");
            assertEquals(0, glass.removed().cardinality(), "crack only, no hole");
        }
        // Heat tells the two apart: the fireball scorches and the wind charge only cracks.
        assertTrue(data(firePane).heat() > 0, "scorched");
        assertEquals(0, data(windPane).heat());
    }

    @Test
    void arrowCracksGlassBlock() {
        BlockPos block = TestGame.place(new BlockPos(140, 64, 0), Blocks.GLASS.defaultBlockState());
        TestGame.place(block.below(), Blocks.BEDROCK.defaultBlockState());
        Arrow arrow = shoot(arrow(), block, 1.5);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        TestGame.tickUntil(() -> !PaneImpacts.pending(arrow), 400);
        TestGame.tickUntilIdle();
        assertSame(PrideTec.CUBE.get(), TestGame.level().getBlockState(block).getBlock());
        GlassData data = data(block);
        // The mod block keeps the state it replaced in original(), here plain glass.
        assertSame(Blocks.GLASS.defaultBlockState(), data.original());
        // The arrow flew along +z, so the face it struck is Z_MIN.
        assertFalse(data.volume().cracks(GlassVolume.Face.Z_MIN).isEmpty(), "cracked on the face it hit");
    }

    @Test
    void arrowsAndEntitiesPassTheHoleAndStopOnTheRest() {
        BlockPos pane = framedPane(new BlockPos(150, 64, 0));
        // A blast two blocks in front opens a hole wider than an item (an arrow's is narrower).
        TestGame.level().explode(null, pane.getX() + 0.5, pane.getY() + 0.5, pane.getZ() - 1.5, 3, Explosion.BlockInteraction.DESTROY);
        TestGame.tickUntilIdle();
        GlassData data = data(pane);
        double[] open = null, solid = null;
        // Scans the face from 0.2 to 0.8 in steps of 1/32 and keeps the first point where a
        // 0.32-wide square box through the whole block depth touches no collision box.
        for (double y = 0.2; y <= 0.8 && open == null; y += 1 / 32.0)
            for (double x = 0.2; x <= 0.8 && open == null; x += 1 / 32.0)
                if (clear(data, new AABB(x - 0.16, y - 0.16, 0, x + 0.16, y + 0.16, 1))) open = new double[] {x, y};
        // Tries x = 0.5, 0.3 and 0.7 near the top. The glass must be solid at y 0.93, and a
        // 0.25-wide box from y 0.8 to the top must touch the collision shape, so anything aimed
        // there meets glass.
        for (double x : new double[] {0.5, 0.3, 0.7})
            if (solid == null && data.glass().solid(x, 0.93) && !clear(data, new AABB(x - 0.125, 0.8, 0, x + 0.125, 1, 1))) solid = new double[] {x, 0.93};
        assertNotNull(open, "a hole wider than an item");
        assertNotNull(solid, "glass left at the top");
        Runnable undo = WorldTest.configure(GlassConfig.ARROWS, false); // plain arrows: the shapes alone decide
        try {
            // Two arrows and two items are launched at once: one of each at the open point and one
            // at the solid point.
            Arrow through = shoot(arrow(), pane, open[0], open[1], 3.0), stopped = shoot(arrow(), pane, solid[0], solid[1], 3.0);
            ItemEntity passing = item(pane, open), blocked = item(pane, solid);
            TestGame.tickUntil(() -> through.isInGround() && stopped.isInGround(), 20);
            assertTrue(through.getZ() > pane.getZ() + 3, "through the hole to the wall");
            assertTrue(stopped.getZ() < pane.getZ() + 0.5, "stuck in the glass");
            assertTrue(passing.getZ() > pane.getZ() + 0.6, "through the hole");
            // The items stay under z + 0.44 when blocked and pass z + 0.6 when they get through.
            assertTrue(blocked.getZ() < pane.getZ() + 0.44, "stopped by the glass");
        } finally {
            // Restores the arrows setting even when an assertion above fails.
            undo.run();
        }
    }

    private static boolean clear(GlassData data, AABB box) {
        // True when the box touches none of the boxes that make up the glass's collision shape.
        return data.collision().toAabbs().stream().noneMatch(box::intersects);
    }

    /** An item thrown from just before the pane along +z, its box centred on (x, y) of the pane. */
    private static ItemEntity item(BlockPos pane, double[] at) {
        // Lowering y by 0.125 centres the item's 0.25-tall box on at[1], since the box rests on
        // the entity's position.
        ItemEntity item = TestGame.spawn(new ItemEntity(TestGame.level(), pane.getX() + at[0], pane.getY() + at[1] - 0.125, pane.getZ() + 0.1, ItemStack.EMPTY));
        // Mostly along +z, with a small upward part.
        item.setDeltaMovement(0, 0.04, 0.8);
        return item;
    }
}
