// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderStateShard (SRG names): named render states with do-nothing setup.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    /**
     * These named shards set up and clear nothing, unlike Minecraft's, which change shader, blend,
     * cull, depth and write state.
     */
    protected static final RenderStateShard f_234323_ = new Shard("rendertype_translucent_moving_block_shader");
    protected static final RenderStateShard f_173066_ = new Shard("rendertype_translucent_shader");
    protected static final RenderStateShard f_173095_ = new Shard("rendertype_lines_shader");
    protected static final RenderStateShard f_110139_ = new Shard("translucent_transparency");
    protected static final RenderStateShard f_110110_ = new Shard("no_cull");
    protected static final RenderStateShard f_110152_ = new Shard("lightmap");
    protected static final RenderStateShard f_110154_ = new Shard("overlay");
    protected static final RenderStateShard f_110114_ = new Shard("color_write");
    protected static final RenderStateShard f_110115_ = new Shard("color_depth_write");
    protected static final RenderStateShard f_110111_ = new Shard("no_depth_test");

    protected final String f_110133_;
    private final Runnable setup, clear;

    public RenderStateShard(String name, Runnable setup, Runnable clear) { f_110133_ = name; this.setup = setup; this.clear = clear; }
    public void m_110185_() { setup.run(); }
    public void m_110188_() { clear.run(); }
    @Override public String toString() { return f_110133_; }

    private static final class Shard extends RenderStateShard { Shard(String name) { super(name, () -> {}, () -> {}); } }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        /**
         * Blur and mipmap are ignored, and no texture is ever bound.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture", () -> {}, () -> {}); this.texture = texture; }
        public ResourceLocation texture() { return texture; }
    }

    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;
        public LineStateShard(OptionalDouble width) { super("line_width", () -> {}, () -> {}); this.width = width; }
        public OptionalDouble width() { return width; }
    }
}
