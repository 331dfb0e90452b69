package dev.pridetec.neoforge;

import static dev.pridetec.neoforge.ProjectileTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.neoforge.compat.TaczCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.Test;

/** Without TaCZ: this test runs in a JVM of its own whose class path lacks the TaCZ stand-in. */
class WithoutTaczTest {
    @Test
    void modRunsWithTaczInactive() {
        BlockPos pane = framedPane(new BlockPos(0, 64, 8));
        assertThrows(ClassNotFoundException.class, () -> Class.forName("com.tacz.guns.entity.EntityKineticBullet"));
        assertFalse(TaczCompat.active());
        Arrow arrow = shoot(arrow(), pane, 3.0);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        TestGame.tickUntilIdle();
        assertFalse(data(pane).glass().cracks().isEmpty());
    }
}
