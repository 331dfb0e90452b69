package dev.pridetec.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.tacz.guns.client.particle.BulletHoleParticle;
import com.tacz.guns.entity.EntityKineticBullet;

import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.SyncTest;
import dev.pridetec.neoforge.TestGame;
import dev.pridetec.stubs.neoforge.StandInGame;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** On the client: TaCZ's bullet-hole decals on glass go once the glass behind them is gone. */
class DecalTest {
    /** Fires a bullet along z at the point (x, y) of the pane; returns the decals the client made of it. */
    static List<Particle> fire(BlockPos pane, double x, double y, float damage, boolean explosive) {
        StandInGame game = TestGame.get();
        List<Particle> before = game.client.particleEngine.particles();
        EntityKineticBullet bullet = new EntityKineticBullet(game.level, pane.getX() + x, pane.getY() + y, pane.getZ() - 2.5, new Vec3(0, 0, 2), damage);
        bullet.setExplosion(explosive);
        TestGame.spawn(bullet);
        TestGame.tickUntil(bullet::isRemoved, 400);
        TestGame.tickUntilIdle();
        game.tick();
        return game.client.particleEngine.particles().stream().filter(p -> p instanceof BulletHoleParticle && !before.contains(p)).toList();
    }

    @Test
    void decalsOnGlassGoWithTheGlassBehindThem() {
        StandInGame game = TestGame.get();
        BlockPos pane = SyncTest.frame(new BlockPos(200, 64, 500));
        TestGame.place(pane.offset(0, 0, 3), Blocks.STONE.defaultBlockState());
        // A weak round only cracks the pane, far from the spot of the decal to come.
        fire(pane, 0.8, 0.2, 2, false);
        assertTrue(((GlassData) game.level.getBlockEntity(pane)).solid(0.25, 0.75, 0.5));
        // An explosive round is TaCZ's to handle: it stops on the damaged pane and leaves a decal on the glass.
        Particle onGlass = fire(pane, 0.25, 0.75, 8, true).getFirst();
        for (int tick = 0; tick < 5; tick++) game.tick();
        assertTrue(onGlass.isAlive());
        // A round through that spot opens it: the decal there goes (well within its own 400 ticks), the one it
        // leaves on the wall behind stays.
        Particle onWall = fire(pane, 0.25, 0.75, 8, false).getFirst();
        TestGame.tickUntil(() -> !onGlass.isAlive(), 100);
        assertTrue(onWall.isAlive());
    }
}
