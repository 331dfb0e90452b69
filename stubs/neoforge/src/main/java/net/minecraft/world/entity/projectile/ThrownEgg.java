// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.ThrownEgg (Mojang names).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEgg extends Projectile {
    public ThrownEgg(Level level, double x, double y, double z) { super(level); setPos(x, y, z); }

    @Override protected double getDefaultGravity() { return 0.03; }
    @Override protected float getInertia() { return 0.99f; }
    /**
     * Just vanishes here; Minecraft's egg may also hatch chickens.
     */
    @Override protected void onHit(HitResult hit) { super.onHit(hit); if (!level().isClientSide) { discard(); } }
}
