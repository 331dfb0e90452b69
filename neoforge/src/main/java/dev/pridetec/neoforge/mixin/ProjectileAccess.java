/*
 * Mixin invoker that lets other code call Projectile's non-public hitTargetOrDeflectSelf with a
 * chosen HitResult and get back the resulting ProjectileDeflection.
 */
package dev.pridetec.neoforge.mixin;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface ProjectileAccess {
    @Invoker("hitTargetOrDeflectSelf")
    ProjectileDeflection glass$hit(HitResult result);
}
