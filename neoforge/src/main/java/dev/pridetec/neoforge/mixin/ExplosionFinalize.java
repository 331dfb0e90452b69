/*
 * Injects at the head of finalizeExplosion to call ExplosionHooks.finalizeBlast, so the hook runs
 * before any of that method's own body.
 */
package dev.pridetec.neoforge.mixin;

import dev.pridetec.neoforge.ExplosionHooks;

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
     * Shadows the explosion's private level so the injection can tell a server level from a client
     * one.
     */
    @Shadow @Final private Level level;

    // Hand the explosion to ExplosionHooks at the start of finalizeExplosion, server side only.
    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void glass$afterEvents(boolean spawnParticles, CallbackInfo ci) {
        // A client-side explosion is skipped, so finalizeBlast only ever receives a ServerLevel.
        if (level instanceof ServerLevel server)
            ExplosionHooks.finalizeBlast((Explosion) (Object) this, server);
    }
}
