// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractHurtingProjectile: flies straight and hits what it crosses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(Level level) { super(level); }

    @Override public void m_8119_() {
        super.m_8119_();
        Vec3 start = m_20182_(), end = start.m_82549_(m_20184_());
        // Blocks only, while Minecraft's also hits entities on the path and applies drag and
        // power.
        HitResult hit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) m_6532_(hit);
        if (!m_213877_()) m_146884_(m_20182_().m_82549_(m_20184_()));
    }
}
