package dev.pridetec.neoforge.compat.mixin;

import dev.pridetec.neoforge.DebugTracers;
import dev.pridetec.neoforge.PaneImpacts;
import dev.pridetec.neoforge.compat.TaczCompat;
import dev.pridetec.neoforge.compat.TaczHooks;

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

/**
 * TACZ bullet callbacks. The target is {@code @Pseudo} (skipped when TACZ is absent) and every injection is
 * individually {@code require = 0} (skipped when the target method is missing).
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TaczBulletMixin implements TaczHooks {

    /** Cancels the tick while the bullet is held; otherwise samples the debug tracer. */
    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void glass$taczHold(CallbackInfo ci) {
        // Held bullets skip the entire tick, so neither TACZ's movement nor the tracer sample runs
        // for them.
        if (TaczCompat.hold((Projectile) (Object) this)) ci.cancel();
        else DebugTracers.sample((Projectile) (Object) this);
    }

    /** Runs right after onBulletTick; cancels the rest of the tick when flight continues or the bullet is held. */
    @Inject(method = {"tick", "m_8119_"},
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                    target = "Lcom/tacz/guns/entity/EntityKineticBullet;onBulletTick()V"),
            cancellable = true, require = 0, remap = false)
    private void glass$taczContact(CallbackInfo ci) {
        // hold is consulted only when continueFlight is false; either one cancels everything TACZ
        // does after onBulletTick in this tick.
        if (TaczCompat.continueFlight((Projectile) (Object) this)
                || TaczCompat.hold((Projectile) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Closing sample for the tick, pairing with the opening sample taken at HEAD.
     */
    @Inject(method = {"tick", "m_8119_"}, at = @At("RETURN"), require = 0, remap = false)
    private void glass$traceEnd(CallbackInfo ci) {
        Projectile bullet = (Projectile) (Object) this;
        // No sample while the bullet is gone or a pane impact is still pending for it.
        if (!bullet.isRemoved() && !PaneImpacts.pending(bullet)) DebugTracers.sample(bullet);
    }

    /**
     * The full descriptor pins the three-argument overload. This runs before TACZ handles the
     * block hit and records its location as the tracer endpoint.
     */
    @Inject(method = "onHitBlock(Lnet/minecraft/world/phys/BlockHitResult;Lnet/minecraft/world/phys/Vec3;"
            + "Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"), require = 0, remap = false)
    private void glass$traceBlock(BlockHitResult hit, Vec3 start, Vec3 end, CallbackInfo ci) {
        DebugTracers.endpoint((Projectile) (Object) this, hit.getLocation());
    }

    @Inject(method = "onHitEntity(Lcom/tacz/guns/util/TacHitResult;Lnet/minecraft/world/phys/Vec3;"
            + "Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"), require = 0, remap = false)
    private void glass$traceEntity(@Coerce Object hit, Vec3 start, Vec3 end, CallbackInfo ci) {
        // The hit arrives untyped; a result that is not an EntityHitResult leaves no endpoint.
        if (DebugTracers.active() && hit instanceof EntityHitResult entityHit) {
            DebugTracers.endpoint((Projectile) (Object) this, entityHit.getLocation());
        }
    }

    /** Scales TACZ's computed damage by the compat damage factor. */
    @Inject(method = "getDamage", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void glass$taczDamage(Vec3 hit, CallbackInfoReturnable<Float> ci) {
        // Example: a computed 10.0 with a factor of 0.25 returns 2.5. The double factor is
        // narrowed to float before multiplying.
        ci.setReturnValue(ci.getReturnValueF() * (float) TaczCompat.damageFactor(((Projectile) (Object) this)));
    }
}
