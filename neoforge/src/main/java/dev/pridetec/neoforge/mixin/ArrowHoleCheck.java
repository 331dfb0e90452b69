package dev.pridetec.neoforge.mixin;

import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.PaneImpacts;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class ArrowHoleCheck {

    // Skip the arrow's tick while PaneImpacts is holding it.
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void glass$waitForGeometry(CallbackInfo cb) {
        // A true result cancels at HEAD, so neither the rest of the tick nor the RETURN hook below
        // runs for this arrow.
        if (PaneImpacts.hold((AbstractArrow) (Object) this)) cb.cancel();
    }

    // Give PaneImpacts a look at the arrow once its tick has finished.
    @Inject(method = "tick", at = @At("RETURN"))
    private void glass$holdFirstImpact(CallbackInfo cb) {
        // The result is ignored here; only the call's side effect matters after a completed tick.
        PaneImpacts.hold((AbstractArrow) (Object) this);
    }

    // When the arrow sits in a broken-out part of a glass block, report no collision
    // shape so it is not treated as stuck in the block.
    @Redirect(method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;"))
    private VoxelShape glass$inside(BlockState s, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof GlassData data) {
            AbstractArrow self = (AbstractArrow) (Object) this;
            // Coordinates are relative to the block's corner, e.g. an arrow at x=10.3 in the block
            // at x=10 gives 0.3.
            if (!data.solid(self.getX() - pos.getX(), self.getY() - pos.getY(),
                    self.getZ() - pos.getZ())) {
                return Shapes.empty();
            }
        }
        // Blocks that are not GlassData, and points inside solid glass, keep the normal shape.
        return s.getCollisionShape(level, pos);
    }

}
