/*
 * Injects into NeoForge's ClientHooks so that glass drawn by CrackOverlay beyond its view distance
 * is reported as not visible. Blocks within range fall through to the normal visibility test.
 */
package dev.pridetec.neoforge.mixin;

import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.client.CrackOverlay;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Hides glass block entities drawn by CrackOverlay once they are beyond its view distance.
@Mixin(value = ClientHooks.class, remap = false)
public abstract class GlassRenderDistance {
    /**
     * The injection is at HEAD and cancellable, so setting a return value skips the original
     * method body. Remapping is off because ClientHooks is a NeoForge class rather than a
     * Minecraft one.
     */
    @Inject(method = "isBlockEntityRendererVisible", at = @At("HEAD"), cancellable = true)
    private static void glass$distance(BlockEntityRenderDispatcher dispatcher, BlockEntity blockEntity,
                                       Frustum frustum, CallbackInfoReturnable<Boolean> cb) {
        // The camera null check comes before camera.getPosition() is read. The renderer check
        // leaves glass with any other renderer to the normal test.
        if (blockEntity instanceof GlassData data && dispatcher.camera != null &&
                dispatcher.getRenderer(data) instanceof CrackOverlay &&
                !CrackOverlay.withinViewDistance(data.getBlockPos(), dispatcher.camera.getPosition()))
            cb.setReturnValue(false);
    }
}
