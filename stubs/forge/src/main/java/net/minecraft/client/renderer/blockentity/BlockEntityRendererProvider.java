// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (SRG names).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /**
     * Holds only the dispatcher, unlike Minecraft's context, which also offers models and other
     * renderers.
     */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;
        public Context(BlockEntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }
    }
}
