/*
 * Hooks the TACZ kinetic bullet's tick, hit callbacks and damage calculation. TaczCompat can hold
 * a bullet, continue its flight or scale its damage, and DebugTracers records path samples and hit
 * endpoints. Within one tick, the head hook may cancel the whole tick. The hook after onBulletTick
 * may cancel the rest. The return hook samples again only when neither cancelled. Every injection
 * uses require = 0 on a @Pseudo target, so a missing class or method just leaves that hook
 * unapplied.
 */
package dev.pridetec.forge.compat.mixin;

import dev.pridetec.forge.DebugTracers;
import dev.pridetec.forge.PaneImpacts;
import dev.pridetec.forge.compat.TaczCompat;
import dev.pridetec.forge.compat.TaczHooks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TaczBulletMixin implements TaczHooks {
    /**
     * If TaczCompat.hold is true, the entire tick body is skipped; otherwise the bullet's state is
     * sampled before TACZ runs its tick.
     */
    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void glass$taczHold(final CallbackInfo ci) {
        if (TaczCompat.hold((Projectile) (Object) this)) {
            ci.cancel();
        } else {
            DebugTracers.sample((Projectile) (Object) this);
        }
    }

    @Inject(method = {"tick", "m_8119_"}, at = @At(value = "INVOKE", target = "Lcom/tacz/guns/entity/EntityKineticBullet;onBulletTick()V", shift = At.Shift.AFTER), cancellable = true, require = 0, remap = false)
    private void glass$taczContact(final CallbackInfo ci) {
        // Because of short-circuiting, hold is only asked when continueFlight is false; either
        // answer being true cancels what remains of the tick.
        if (TaczCompat.continueFlight((Projectile) (Object) this) || TaczCompat.hold((Projectile) (Object) this)) ci.cancel();
    }

    @Inject(method = {"tick", "m_8119_"}, at = @At("RETURN"), require = 0, remap = false)
    private void pridetec$endpoint(final CallbackInfo ci) {
        final Projectile projectile = (Projectile) (Object) this;
        // A cancelled tick returns at its injection point and never reaches this hook. Here a
        // sample is taken only when the m_213877_ check is false and PaneImpacts has nothing
        // pending for this projectile.
        if (!projectile.m_213877_() && !PaneImpacts.pending(projectile)) DebugTracers.sample(projectile);
    }

    @Inject(method = "onHitBlock(Lnet/minecraft/world/phys/BlockHitResult;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), require = 0, remap = false)
    private void pridetec$block(final BlockHitResult hit, final Vec3 start, final Vec3 end, final CallbackInfo ci) {
        DebugTracers.endpoint((Projectile) (Object) this, hit.m_82450_());
    }

    @Inject(method = "onHitEntity(Lcom/tacz/guns/util/TacHitResult;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), require = 0, remap = false)
    private void pridetec$entity(@Coerce final Object hit, final Vec3 start, final Vec3 end, final CallbackInfo ci) {
        if (DebugTracers.active() && hit instanceof final EntityHitResult entityHit) {
            DebugTracers.endpoint((Projectile) (Object) this, entityHit.m_82450_());
        }
    }

    @Inject(method = "getDamage", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void glass$taczDamage(final Vec3 hitVec, final CallbackInfoReturnable<Float> cir) {
        // Scales TACZ's computed damage by the compat factor; for example, 10.0 with a factor of
        // 0.5 returns 5.0.
        cir.setReturnValue(cir.getReturnValueF() * (float) TaczCompat.damageFactor((Projectile) (Object) this));
    }
}
