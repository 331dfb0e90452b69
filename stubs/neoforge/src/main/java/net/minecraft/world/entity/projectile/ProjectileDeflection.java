// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.ProjectileDeflection (Mojang names).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, by) -> {};
    /**
     * Only reverses and halves motion here; Minecraft also turns the projectile.
     */
    ProjectileDeflection REVERSE = (projectile, by) -> projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));

    void deflect(Projectile projectile, Entity by);
}
