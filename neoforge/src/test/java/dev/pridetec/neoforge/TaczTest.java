/*
 * Fires a TaCZ kinetic bullet with damage 8 at a framed pane and checks two outcomes: the pane
 * becomes the mod's cracked pane, and the bullet flies on past it weaker. While the bullet is
 * alive and more than one block beyond the pane, its damage is sampled every tick, so the last
 * sample taken before removal is the one checked.
 */
package dev.pridetec.neoforge;

import static dev.pridetec.neoforge.ProjectileTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tacz.guns.entity.EntityKineticBullet;

import dev.pridetec.neoforge.compat.TaczCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** TaCZ bullets on glass (the TaCZ stand-in is on the tests' class path). */
class TaczTest {
    @Test
    void bulletCracksAndPassesThroughGlassWithLessDamage() {
        BlockPos pane = framedPane(new BlockPos(400, 64, 0));
        assertTrue(TaczCompat.active());
        // Starts 2.5 blocks in front of the pane's centre and moves +z at 2 per tick; the last
        // argument, 8, is the damage the final check compares against.
        EntityKineticBullet bullet = new EntityKineticBullet(TestGame.level(), pane.getX() + 0.5, pane.getY() + 0.5, pane.getZ() - 2.5, new Vec3(0, 0, 2), 8);
        bullet.setOwner(TestGame.get().player);
        TestGame.spawn(bullet);
        // A one-slot array lets the lambda write the sample. It stays NaN if the bullet never got
        // past the pane, and NaN < 8 is false, so the test then fails.
        double[] beyond = {Double.NaN};
        TestGame.tickUntil(() -> {
            if (!bullet.isRemoved() && bullet.getZ() > pane.getZ() + 1) beyond[0] = bullet.getDamage(bullet.position());
            return bullet.isRemoved();
        }, 400);
        TestGame.tickUntilIdle();
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(pane).getBlock());
        assertFalse(data(pane).glass().cracks().isEmpty());
        assertTrue(beyond[0] < 8, "flew on through the glass with less damage: " + beyond[0]);
    }
}
