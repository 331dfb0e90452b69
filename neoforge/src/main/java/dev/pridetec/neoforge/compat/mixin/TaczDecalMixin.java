/*
 * Lets TACZ bullet-hole particles on glass expire early: construction captures the level, block,
 * hit point and face and tests once for glass, then each shouldRemove call asks TaczDecals whether
 * such a decal should go.
 */
package dev.pridetec.neoforge.compat.mixin;

import dev.pridetec.neoforge.compat.TaczDecals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.particle.BulletHoleParticle", remap = false)
public abstract class TaczDecalMixin {

    @Unique private ClientLevel glass$decalLevel;
    @Unique private BlockPos glass$decalPos;
    @Unique private Vec3 glass$decalHit;
    @Unique private Direction glass$decalFace;
    /**
     * Set only at construction, so a block that becomes or stops being glass later does not change
     * this decal's handling.
     */
    @Unique private boolean glass$decalOnGlass;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void glass$taczDecalBorn(ClientLevel level, double x, double y, double z, Direction face,
            BlockPos pos, String ammoTexture, String gunTexture, String modelName, CallbackInfo ci) {
        glass$decalLevel = level;
        glass$decalPos = pos;
        // The particle's spawn coordinates are taken as the hit point.
        glass$decalHit = new Vec3(x, y, z);
        glass$decalFace = face;
        glass$decalOnGlass = TaczDecals.glass(level, pos);
    }

    @Inject(method = "shouldRemove", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void glass$taczDecalLifetime(CallbackInfoReturnable<Boolean> ci) {
        // Only a removal is forced; otherwise TACZ's own shouldRemove logic runs unchanged.
        if (glass$decalOnGlass && TaczDecals.remove(glass$decalLevel, glass$decalPos, true,
                glass$decalHit, glass$decalFace)) {
            ci.setReturnValue(true);
        }
    }
}
