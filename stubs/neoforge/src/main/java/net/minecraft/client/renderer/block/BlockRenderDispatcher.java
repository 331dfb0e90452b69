// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.BlockRenderDispatcher (Mojang names).
package net.minecraft.client.renderer.block;

import java.util.Map;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final Map<ModelResourceLocation, BakedModel> models;
    private final BakedModel missing;

    public BlockRenderDispatcher(Map<ModelResourceLocation, BakedModel> models, BakedModel missing) { this.models = models; this.missing = missing; }

    public BakedModel getBlockModel(BlockState state) { return models.getOrDefault(BlockModelShaper.stateToModelLocation(state), missing); }
}
