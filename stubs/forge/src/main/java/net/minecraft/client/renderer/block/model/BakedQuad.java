// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.BakedQuad (SRG names, Forge constructor): packed vertices of a face.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade, ambientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade, boolean ambientOcclusion) {
        this.vertices = vertices; this.tintIndex = tintIndex; this.direction = direction; this.sprite = sprite; this.shade = shade; this.ambientOcclusion = ambientOcclusion;
    }
    public int[] m_111303_() { return vertices; }
    public int m_111305_() { return tintIndex; }
    public Direction m_111306_() { return direction; }
    public TextureAtlasSprite m_173410_() { return sprite; }
    public boolean m_111307_() { return shade; }
    public boolean hasAmbientOcclusion() { return ambientOcclusion; }
}
