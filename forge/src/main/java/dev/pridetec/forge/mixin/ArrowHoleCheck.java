/*
 * Hooks the arrow tick at three points. At its head, PaneImpacts.hold can cancel the whole tick.
 * At its return, hold runs again on the same arrow. Inside tick, the block collision shape lookup
 * is rerouted so a GlassData block entity can yield an empty shape. Only the head call acts on
 * hold's boolean result.
 */
package dev.pridetec.forge.mixin;

import dev.pridetec.forge.GlassData;
import dev.pridetec.forge.PaneImpacts;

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

/** Lets arrows pass through holes in glass and holds their pane impacts. */
@Mixin(AbstractArrow.class)
public abstract class ArrowHoleCheck {
    /**
     * A true result cancels the tick before any of its own movement or collision code runs, so the
     * arrow does nothing that tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void glass$waitForGeometry(final CallbackInfo ci) {
        final var self = (AbstractArrow) (Object) this;
        if (PaneImpacts.hold(self)) ci.cancel();
    }

    /**
     * Runs only for ticks that were not cancelled at their head, and discards hold's result.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void glass$holdFirstImpact(final CallbackInfo ci) {
        PaneImpacts.hold((AbstractArrow) (Object) this);
    }

    @Redirect(method = "tick", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;"))
    private VoxelShape glass$inside(final BlockState state, final BlockGetter level, final BlockPos pos) {
        // solid gets one difference per axis between the arrow's value and pos. For example, 10.25
        // against a block at 10 gives 0.25.
        if (level.m_7702_(pos) instanceof GlassData data) {
            final var self = (AbstractArrow) (Object) this;
            // An arrow sitting in a hole of the glass has nothing to collide with.
            if (!data.solid(self.m_20185_() - pos.m_123341_(), self.m_20186_() - pos.m_123342_(), self.m_20189_() - pos.m_123343_()))
                return Shapes.m_83040_();
        }
        // Blocks without GlassData, and glass where solid is true, fall through to the same call
        // on state with the same level and position.
        return state.m_60812_(level, pos);
    }
}
