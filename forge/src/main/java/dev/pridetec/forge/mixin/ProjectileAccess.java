/*
 * Invoker exposing the projectile's onHit, so other code can hand it a hit result directly.
 */
package dev.pridetec.forge.mixin;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface ProjectileAccess {

    @Invoker("onHit")
    void glass$hit(HitResult result);
}
