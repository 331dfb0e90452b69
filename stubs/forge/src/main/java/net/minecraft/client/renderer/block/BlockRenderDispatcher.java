// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher (SRG names): the baked model of a block state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager models;
    public BlockRenderDispatcher(ModelManager models) { this.models = models; }
    public BakedModel m_110910_(BlockState state) { return models.m_119422_(BlockModelShaper.m_110895_(state), state); }
}
