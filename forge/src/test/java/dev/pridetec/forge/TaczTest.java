/*
 * Checks the TaCZ adapter. A kinetic bullet crosses a pane and then a glass block, holing both and
 * losing damage and speed on the way. An explosive bullet is left to TaCZ, which breaks the pane
 * outright and stops the bullet. Every bullet comes from bullet, which boots the shared game and
 * spawns it owned by the player.
 */
package dev.pridetec.forge;

import static dev.pridetec.forge.Gameplay.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tacz.guns.entity.EntityKineticBullet;

import dev.pridetec.forge.compat.TaczCompat;
import dev.pridetec.stubs.forge.ForgeGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** With TaCZ present, its bullets crack and pass through glass and lose damage on the way. */
class TaczTest {
    /** A bullet from the player, three blocks in front of pos's centre, flying along +z at speed. */
    static EntityKineticBullet bullet(BlockPos pos, double speed) {
        ForgeGame game = TestGame.boot();
        EntityKineticBullet bullet = new EntityKineticBullet(game.level);
        bullet.m_5602_(game.player);
        // The centre minus 3 in z puts the bullet at pos z - 2.5, with its motion along +z.
        return TestGame.spawn(bullet, Vec3.m_82512_(pos).m_82520_(0, 0, -3), new Vec3(0, 0, speed));
    }

    @Test
    void bulletCracksPaneAndGlassBlockPassingThroughWithLessDamage() throws Exception {
        ForgeGame game = TestGame.boot();
        assertTrue(TaczCompat.active(), "the adapter is on with TaCZ present");
        // A pane, and a glass block on stone five blocks behind it.
        BlockPos pos = pane(new BlockPos(1500, 64, 0)), cube = pos.m_7918_(0, 0, 5);
        TestGame.place(cube.m_121945_(Direction.DOWN), Blocks.f_50069_.m_49966_());
        TestGame.place(cube, Blocks.f_50058_.m_49966_());
        EntityKineticBullet bullet = bullet(pos, 2);
        // The damage is 5 before any glass has been crossed.
        assertEquals(5, bullet.getDamage(bullet.m_20182_()));
        game.tick();
        game.tick();
        // From pos z - 2.5 at 2 per tick, two ticks bring the bullet to about pos z + 1.5, past
        // the pane's far edge at pos z + 0.5.
        assertTrue(bullet.m_20189_() > pos.m_123343_() + 0.5 && !bullet.m_213877_(), "through the pane in the same tick");
        // Each piece of glass crossed scales damage by 0.8: 5 × 0.8 = 4 here, and 4 × 0.8 = 3.2
        // after the block.
        assertEquals(4, bullet.getDamage(bullet.m_20182_()), 1e-6);
        assertTrue(bullet.m_20184_().m_82553_() < 1.9, "and slower");
        settle();
        assertTrue(data(pos).glass().remainingArea() < 1, "holed");
        assertTrue(data(cube).volume().remainingVolume() < 1, "holed");
        // The cube sits at pos z + 5, so passing through it means being beyond pos z + 6.
        assertTrue(bullet.m_20189_() > cube.m_123343_() + 1 && !bullet.m_213877_(), "through the block too");
        assertEquals(3.2, bullet.getDamage(bullet.m_20182_()), 1e-6);
    }

    @Test
    void explosiveBulletIsLeftToTaczOwnGlassBreaking() throws Exception {
        BlockPos pos = pane(new BlockPos(1510, 64, 0));
        EntityKineticBullet bullet = bullet(pos, 2);
        // The private explosion field is set through reflection, since the test has no other way
        // to make the bullet explosive.
        var explosion = EntityKineticBullet.class.getDeclaredField("explosion");
        explosion.setAccessible(true);
        explosion.setBoolean(bullet, true);
        settle();
        assertTrue(bullet.m_213877_(), "stopped at the glass");
        assertTrue(TestGame.level().m_8055_(pos).m_60795_(), "which TaCZ broke outright");
    }
}
