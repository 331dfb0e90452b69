package dev.pridetec.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pridetec.stubs.forge.ForgeGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/** What the gameplay tests share: a pane in a stone frame, an arrow at it, settling the world, a server setting for a while. */
final class Gameplay {
    private Gameplay() {}

    /** A glass pane between two stone supports along x at pos. */
    static BlockPos pane(BlockPos pos) {
        TestGame.place(pos.m_121945_(Direction.WEST), Blocks.f_50069_.m_49966_());
        TestGame.place(pos.m_121945_(Direction.EAST), Blocks.f_50069_.m_49966_());
        TestGame.place(pos, Blocks.f_50185_.m_49966_());
        return pos;
    }

    /** An arrow from the player, three blocks in front of pos's centre (shifted by dx, dy), flying along +z at speed. */
    static Arrow arrow(BlockPos pos, double dx, double dy, double speed) {
        ForgeGame game = TestGame.boot();
        Arrow arrow = new Arrow(game.level);
        arrow.m_5602_(game.player);
        return TestGame.spawn(arrow, Vec3.m_82512_(pos).m_82520_(dx, dy, -3), new Vec3(0, 0, speed));
    }

    /** A few ticks, so what was just spawned reaches its target, then ticks until the mod's jobs are done. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) TestGame.boot().tick();
        assertTrue(TestGame.tickUntilIdle(400), "the mod's jobs finish");
    }

    static GlassData data(BlockPos pos) {
        return TestGame.level().m_7702_(pos) instanceof GlassData data ? data : null;
    }

    /** Puts a server setting in force until the returned handle closes, which restores it; a tick sends each to the client. */
    static <T> AutoCloseable set(ForgeConfigSpec.ConfigValue<T> value, T setting) {
        T old = value.get();
        value.set(setting);
        GlassConfig.reloadFromSpec();
        TestGame.boot().tick();
        return () -> { value.set(old); GlassConfig.reloadFromSpec(); TestGame.boot().tick(); };
    }
}
