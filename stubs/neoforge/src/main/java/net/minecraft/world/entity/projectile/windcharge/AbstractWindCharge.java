// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge (Mojang names).
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class AbstractWindCharge extends Projectile {
    protected AbstractWindCharge(Level level, double x, double y, double z) { super(level); setPos(x, y, z); }

    @Override protected double getDefaultGravity() { return 0; }
    @Override protected float getInertia() { return 1; }
    /** Bursts with a block-triggering explosion and is gone. */
    @Override protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (level().isClientSide) return;
        // Every charge bursts at radius 1.2 here; Minecraft leaves the burst to each subclass.
        level().explode(this, getX(), getY(), getZ(), 1.2f, Explosion.BlockInteraction.TRIGGER_BLOCK);
        discard();
    }
}
