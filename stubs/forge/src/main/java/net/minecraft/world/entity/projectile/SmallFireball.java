// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.SmallFireball: gone on its first hit.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class SmallFireball extends Fireball {
    public SmallFireball(Level level) { super(level); }
    @Override protected void m_6532_(HitResult result) { super.m_6532_(result); if (!m_9236_().f_46443_) m_146870_(); }
}
