// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrowableProjectile (SRG names): flies with drag and gravity and hits what it crosses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(Level level) { super(level); }

    protected float m_7139_() { return 0.03F; }

    @Override public void m_8119_() {
        super.m_8119_();
        Vec3 start = m_20182_(), end = start.m_82549_(m_20184_());
        // Blocks only, while Minecraft's also hits entities on the path.
        HitResult hit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) m_6532_(hit);
        if (m_213877_()) return;
        Vec3 motion = m_20184_();
        m_146884_(m_20182_().m_82549_(motion));
        // Drag stays 0.99, while Minecraft's uses 0.8 in water.
        m_20256_(motion.m_82490_(0.99).m_82520_(0, -m_7139_(), 0));
    }
}
