package dev.pridetec.forge.compat.mixin;

import dev.pridetec.forge.compat.TaczCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips TACZ's own glass handling for ammo hits that TaczCompat owns; all other
 * hits keep TACZ's path.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.event.ammo.DestroyGlassBlock", remap = false)
public abstract class TaczGlassMixin {
    /**
     * Cancelled only for events TaczCompat.owns, so TACZ and TaczCompat never both handle one hit.
     * Other events run TACZ's code unchanged.
     */
    @Inject(method = "onAmmoHitBlock", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void glass$taczGlass(@Coerce final Object event, final CallbackInfo ci) {
        if (TaczCompat.owns(event)) ci.cancel();
    }
}
