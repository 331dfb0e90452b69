package dev.pridetec.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pridetec.stubs.forge.ForgeGame;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;

/** The shared game for the client tests (here and in client/): glass built near the player, so its client watches it. */
public final class ClientGame {
    private ClientGame() {}

    public static ForgeGame game() {
        return TestGame.boot();
    }

    public static <T extends Entity> T spawn(T entity, Vec3 at, Vec3 motion) {
        return TestGame.spawn(entity, at, motion);
    }

    /** A glass pane between two stone supports along x at pos. */
    public static BlockPos pane(BlockPos pos) {
        return Gameplay.pane(pos);
    }

    /** An arrow from the player flying along +z at the pane's centre from 3.5 blocks away. */
    public static Arrow shoot(BlockPos pos, double speed) {
        Arrow arrow = new Arrow(TestGame.level());
        arrow.m_5602_(game().player);
        return TestGame.spawn(arrow, Vec3.m_82512_(pos).m_82520_(0, 0, -3.5), new Vec3(0, 0, speed));
    }

    /** Shoots at the pane and ticks until the mod has damaged it and its work is done. */
    public static GlassData hit(BlockPos pos) throws InterruptedException {
        ForgeGame game = game();
        shoot(pos, 3);
        assertTrue(game.tickUntil(() -> game.level.m_7702_(pos) instanceof GlassData data && data.revision() > 0, 40) >= 0);
        assertTrue(TestGame.tickUntilIdle(200));
        return (GlassData) game.level.m_7702_(pos);
    }

    /** Ticks until the client's GlassData at pos holds the server's glass and heat; false after 1000 ticks. */
    public static boolean synced(BlockPos pos) throws InterruptedException {
        ForgeGame game = game();
        return game.tickUntil(() -> game.level.m_7702_(pos) instanceof GlassData server && server.revision() > 0
                && game.client.f_91073_.m_7702_(pos) instanceof GlassData client
                && Arrays.equals(glass(server), glass(client)) && server.heat() == client.heat(), 1000) >= 0;
    }

    private static byte[] glass(GlassData data) {
        return data.cube() ? data.volume().encode() : data.glass().encode();
    }
}
