package dev.pridetec.neoforge.compat.mixin;

import dev.pridetec.neoforge.compat.TaczCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips TACZ's own glass destruction for ammo hits that this mod owns.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.event.ammo.DestroyGlassBlock", remap = false)
public abstract class TaczGlassMixin {

    /** @Coerce keeps TACZ's event type out of this class's signature. */
    @Inject(method = "onAmmoHitBlock", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void glass$taczGlass(@Coerce Object event, CallbackInfo ci) {
        // Cancelling at HEAD skips TACZ's whole handler for this hit; events this mod does not own
        // fall through to TACZ's normal glass destruction.
        if (TaczCompat.owns(event)) ci.cancel();
    }
}
