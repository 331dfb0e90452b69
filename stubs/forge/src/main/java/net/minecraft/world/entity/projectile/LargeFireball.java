// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.LargeFireball: explodes where it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class LargeFireball extends Fireball {
    public int explosionPower = 1;
    public LargeFireball(Level level) { super(level); }
    @Override protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        // Lights no fire, while Minecraft's passes fire from the mobGriefing rule.
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, Level.ExplosionInteraction.MOB);
        m_146870_();
    }
}
