// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlas: gives each sprite name its own cell of a 64 by 64 grid.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas implements Function<ResourceLocation, TextureAtlasSprite> {
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    public TextureAtlas(ResourceLocation location) { this.location = location; }
    @Override public synchronized TextureAtlasSprite apply(ResourceLocation name) {
        // An unknown name gets a fresh cell, not Minecraft's missing sprite, and after 4096 names
        // the cells repeat from the first.
        return sprites.computeIfAbsent(name, n -> {
            int slot = sprites.size();
            float u = (slot % 64) / 64F, v = (slot / 64 % 64) / 64F;
            return new TextureAtlasSprite(location, n, u, u + 1 / 64F, v, v + 1 / 64F);
        });
    }
}
