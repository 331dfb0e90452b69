/*
 * Lets bullet-hole particles on glass vanish early while other decals keep TACZ's own lifetime.
 * The constructor hook stores the decal's level, block position, hit point and face, and asks
 * TaczDecals.glass whether that block counts as glass. Each later shouldRemove call for a glass
 * decal passes the stored values to TaczDecals.remove.
 */
package dev.pridetec.forge.compat.mixin;

import dev.pridetec.forge.compat.TaczDecals;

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
    @Unique private ClientLevel pridetec$decalLevel;
    @Unique private BlockPos pridetec$decalPos;
    @Unique private Vec3 pridetec$decalHit;
    @Unique private Direction pridetec$decalFace;
    /**
     * Stays false if the constructor hook did not apply, which makes the lifetime hook a no-op for
     * that particle.
     */
    @Unique private boolean pridetec$decalOnGlass;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void glass$taczDecalBorn(final ClientLevel level, final double x, final double y, final double z,
            final Direction face, final BlockPos pos, final String type, final String name, final String color,
            final CallbackInfo ci) {
        this.pridetec$decalLevel = level;
        this.pridetec$decalPos = pos;
        // The particle's spawn coordinates are kept as the exact hit point that is handed to
        // TaczDecals.remove later.
        this.pridetec$decalHit = new Vec3(x, y, z);
        this.pridetec$decalFace = face;
        this.pridetec$decalOnGlass = TaczDecals.glass(level, pos);
    }

    @Inject(method = "shouldRemove", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void glass$taczDecalLifetime(final CallbackInfoReturnable<Boolean> cir) {
        // Only forces removal; when TaczDecals.remove says no, TACZ's original shouldRemove still
        // decides, so this can shorten a decal's life but never extend it.
        if (this.pridetec$decalOnGlass && TaczDecals.remove(
                this.pridetec$decalLevel, this.pridetec$decalPos, true,
                this.pridetec$decalHit, this.pridetec$decalFace)) {
            cir.setReturnValue(true);
        }
    }
}
