/*
 * Classifies a projectile into the source facts used by the gameplay rules, recording its current
 * speed with a fixed or arrow-derived base value. Projectiles of any other type give null, which
 * callers must handle.
 */
package dev.pridetec.forge;

import dev.pridetec.core.DamageRules;
import dev.pridetec.core.GameplayRules;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownTrident;

public final class ProjectileSources {
    public static GameplayRules.SourceFacts facts(Projectile projectile) {
        double speed = projectile.m_20184_().m_82553_();
        // Must come before the AbstractArrow test, because a thrown trident is also an
        // AbstractArrow and would otherwise be treated as an arrow.
        if (projectile instanceof ThrownTrident) return new GameplayRules.SourceFacts(GameplayRules.Source.TRIDENT, speed, 2.0, 0);
        if (projectile instanceof AbstractArrow arrow) {
            double base = arrow.m_36789_();
            // When the flag is set, the random bound is the truncated arrow damage halved plus 2:
            // a damage of 9.0 gives 9 / 2 + 2 = 6.
            int bonus = arrow.m_36792_() ? projectile.m_9236_().f_46441_.m_188503_((int) DamageRules.arrow(speed, base, false, 0) / 2 + 2) : 0;
            return new GameplayRules.SourceFacts(GameplayRules.Source.ARROW, speed, base, bonus);
        }
        if (projectile instanceof Snowball || projectile instanceof ThrownEgg) return new GameplayRules.SourceFacts(GameplayRules.Source.BLUNT, speed, 0.0, 0);
        if (projectile instanceof SmallFireball || projectile instanceof LargeFireball)
            return new GameplayRules.SourceFacts(GameplayRules.Source.HEAT, speed, 2.0, 0);
        return null;
    }

    private ProjectileSources() { }
}
