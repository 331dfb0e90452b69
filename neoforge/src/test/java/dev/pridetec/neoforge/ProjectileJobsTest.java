package dev.pridetec.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: projectiles on panes and on glass blocks. */
class ProjectileJobsTest {
    /** A pane at pos in a bedrock frame (below and both sides along x), with a bedrock wall 4 behind it. */
    static BlockPos framedPane(BlockPos pos) {
        TestGame.place(pos, Blocks.GLASS_PANE.defaultBlockState());
        for (BlockPos stone : new BlockPos[] {pos.below(), pos.relative(Direction.WEST), pos.relative(Direction.EAST)})
            TestGame.place(stone, Blocks.BEDROCK.defaultBlockState());
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) TestGame.place(pos.offset(x, y, 4), Blocks.BEDROCK.defaultBlockState());
        return pos;
    }

    /** The projectile, owned by the player, 3.5 blocks before the block's centre, flying at it along +z. */
    static <P extends Projectile> P shoot(P projectile, BlockPos target, double speed) {
        projectile.setPos(target.getX() + 0.5, target.getY() + 0.5, target.getZ() - 3.5);
        projectile.setOwner(TestGame.get().player);
        projectile.setDeltaMovement(0, 0, speed);
        return TestGame.spawn(projectile);
    }

    static Arrow arrow() {
        return new Arrow(TestGame.level(), 0, 0, 0, ItemStack.EMPTY);
    }

    static GlassData data(BlockPos pos) {
        return TestGame.level().getBlockEntity(pos) instanceof GlassData data ? data : null;
    }

    @Test
    void arrowHolesPaneIsHeldThenFliesThrough() {
        BlockPos pane = framedPane(new BlockPos(100, 64, 0));
        Arrow arrow = shoot(arrow(), pane, 3.0);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        Vec3 held = arrow.position();
        TestGame.get().tick();
        assertEquals(held, arrow.position(), "held still while the mod works");
        TestGame.tickUntil(() -> !PaneImpacts.pending(arrow), 100);
        TestGame.tickUntilIdle();
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(pane).getBlock());
        GlassState glass = data(pane).glass();
        assertFalse(glass.cracks().isEmpty());
        assertFalse(glass.solid(0.5, 0.5), "holed where it hit");
        TestGame.tickUntil(() -> arrow.isInGround(), 40);
        assertTrue(arrow.getZ() > pane.getZ() + 3, "flew on through the hole to the wall: " + arrow.position());
    }

    @Test
    void bluntBouncesHeatScorchesWindCracks() {
        BlockPos snowPane = framedPane(new BlockPos(110, 64, 0));
        Snowball snowball = shoot(new Snowball(TestGame.level(), 0, 0, 0), snowPane, 1.0);
        TestGame.tickUntil(() -> snowball.getDeltaMovement().z < 0, 10);
        assertFalse(snowball.isRemoved(), "bounced back off the pane");
        TestGame.tickUntil(snowball::isRemoved, 10);

        BlockPos firePane = framedPane(new BlockPos(120, 64, 0));
        SmallFireball fireball = shoot(new SmallFireball(TestGame.level(), 0, 0, 0), firePane, 1.0);
        BlockPos windPane = framedPane(new BlockPos(130, 64, 0));
        AbstractWindCharge wind = shoot(new AbstractWindCharge(TestGame.level(), 0, 0, 0) {}, windPane, 1.0);
        TestGame.tickUntil(() -> fireball.isRemoved() && wind.isRemoved(), 10);
        TestGame.tickUntilIdle();

        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(snowPane).getBlock(), "a snowball does no damage");
        for (BlockPos pos : new BlockPos[] {firePane, windPane}) {
            GlassState glass = data(pos).glass();
            assertFalse(glass.cracks().isEmpty(), "cracked");
            assertEquals(0, glass.removed().cardinality(), "crack only, no hole");
        }
        assertTrue(data(firePane).heat() > 0, "scorched");
        assertEquals(0, data(windPane).heat());
    }

    @Test
    void arrowCracksGlassBlock() {
        BlockPos block = TestGame.place(new BlockPos(140, 64, 0), Blocks.GLASS.defaultBlockState());
        TestGame.place(block.below(), Blocks.BEDROCK.defaultBlockState());
        Arrow arrow = shoot(arrow(), block, 1.5);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        TestGame.tickUntil(() -> !PaneImpacts.pending(arrow), 100);
        TestGame.tickUntilIdle();
        assertSame(PrideTec.CUBE.get(), TestGame.level().getBlockState(block).getBlock());
        GlassData data = data(block);
        assertSame(Blocks.GLASS.defaultBlockState(), data.original());
        assertFalse(data.volume().cracks(GlassVolume.Face.Z_MIN).isEmpty(), "cracked on the face it hit");
    }
}
