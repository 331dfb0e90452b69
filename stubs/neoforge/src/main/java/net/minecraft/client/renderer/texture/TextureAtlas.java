// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlas (Mojang names): each sprite
// asked for gets the next slot of a 64 x 64 grid.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public ResourceLocation location() { return location; }
    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int slot = sprites.size();
            float u = slot % 64 / 64f, v = slot / 64 % 64 / 64f;
            return new TextureAtlasSprite(location, n, u, u + 1 / 64f, v, v + 1 / 64f);
        });
    }
}
