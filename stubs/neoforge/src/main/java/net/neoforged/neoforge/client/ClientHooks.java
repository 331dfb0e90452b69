// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.ClientHooks.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public final class ClientHooks {
    /** A block entity is drawn when it has a renderer and its block lies in the frustum. */
    public static boolean isBlockEntityRendererVisible(BlockEntityRenderDispatcher dispatcher, BlockEntity blockEntity, Frustum frustum) {
        return dispatcher.getRenderer(blockEntity) != null && frustum.isVisible(new AABB(blockEntity.getBlockPos()));
    }

    private ClientHooks() {}
}
