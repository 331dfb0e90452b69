/*
 * Hands each explosion on a server level to ExplosionHooks.finalizeBlast at the head of
 * finalizeExplosion, before that method's own work runs.
 */
package dev.pridetec.forge.mixin;

import dev.pridetec.forge.ExplosionHooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Explosion.class)
public abstract class ExplosionFinalize {
    /**
     * Shadow of the explosion's level field. Levels that are not a ServerLevel fail the check
     * below and are skipped.
     */
    @Shadow @Final private Level f_46012_;

    /** Runs at the start of finalizeExplosion, on the server only. */
    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void glass$afterEvents(final boolean particles, final CallbackInfo ci) {
        // The particles flag is not used.
        if (f_46012_ instanceof ServerLevel server) ExplosionHooks.finalizeBlast((Explosion) (Object) this, server);
    }
}
