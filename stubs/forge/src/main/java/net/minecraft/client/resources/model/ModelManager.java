// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelManager: bakes a plain model per block state and lets Forge's ModifyBakingResult change them.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class ModelManager {
    private Map<ResourceLocation, BakedModel> models = new HashMap<>();
    private final Function<ResourceLocation, TextureAtlasSprite> atlas;

    public ModelManager(Function<ResourceLocation, TextureAtlasSprite> atlas) { this.atlas = atlas; }

    /** Bakes every registered block state, posts ModifyBakingResult on the mod bus, and keeps the result. */
    public void bake(IEventBus modBus) {
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        for (Block block : BuiltInRegistries.f_256975_.values()) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            TextureAtlasSprite sprite = atlas.apply(new ResourceLocation(id.m_135827_(), "block/" + id.m_135815_()));
            for (BlockState state : block.m_49965_().m_61056_()) baked.put(BlockModelShaper.m_110895_(state), new SimpleBakedModel(state, sprite));
        }
        modBus.post(new ModelEvent.ModifyBakingResult(baked));
        models = baked;
    }

    /** The model of an id; one baked on demand where none was baked. */
    public BakedModel m_119422_(ModelResourceLocation id, BlockState state) {
        return models.computeIfAbsent(id, key -> new SimpleBakedModel(state, atlas.apply(new ResourceLocation("block/missing"))));
    }
}
