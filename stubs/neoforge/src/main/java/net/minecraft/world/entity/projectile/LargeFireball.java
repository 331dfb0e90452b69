// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.LargeFireball (Mojang names).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class LargeFireball extends Projectile {
    public LargeFireball(Level level, double x, double y, double z) { super(level); setPos(x, y, z); }

    @Override protected double getDefaultGravity() { return 0; }
    @Override protected float getInertia() { return 0.95f; }
    /**
     * Always destroys and sets no fire; Minecraft's blast follows mobGriefing and starts fires.
     */
    @Override protected void onHit(HitResult hit) { super.onHit(hit); if (!level().isClientSide) { level().explode(this, getX(), getY(), getZ(), 1, net.minecraft.world.level.Explosion.BlockInteraction.DESTROY); discard(); } }
}
