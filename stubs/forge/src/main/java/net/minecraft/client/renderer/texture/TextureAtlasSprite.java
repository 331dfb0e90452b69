// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlasSprite (SRG names): a sprite's place on its atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas, name;
    private final float u0, u1, v0, v1;
    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlas = atlas; this.name = name; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }
    public ResourceLocation name() { return name; }
    /** getU: u0 to u1 as the argument runs from 0 to 16. */
    public float m_118367_(double u) { return (float) (u0 + (u1 - u0) * u / 16.0); }
    public float m_118393_(double v) { return (float) (v0 + (v1 - v0) * v / 16.0); }
}
