// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderStateShard (Mojang names): named states, no GPU.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setup, clear;

    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard("rendertype_entity_translucent_emissive");
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("no_depth_test");

    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.name = name; this.setup = setup; this.clear = clear; }

    public void setupRenderState() { setup.run(); }
    public void clearRenderState() { clear.run(); }
    @Override public String toString() { return name; }

    /**
     * Each named shard here has empty setup and clear actions, unlike Minecraft, where for example
     * NO_CULL turns off face culling and TRANSLUCENT_TRANSPARENCY turns on blending.
     */
    public static class ShaderStateShard extends RenderStateShard { public ShaderStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class TransparencyStateShard extends RenderStateShard { public TransparencyStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class CullStateShard extends RenderStateShard { public CullStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class LightmapStateShard extends RenderStateShard { public LightmapStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class OverlayStateShard extends RenderStateShard { public OverlayStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class WriteMaskStateShard extends RenderStateShard { public WriteMaskStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class DepthTestStateShard extends RenderStateShard { public DepthTestStateShard(String name) { super(name, () -> {}, () -> {}); } }
    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        /**
         * blur and mipmap are ignored and nothing is bound; Minecraft's setup binds the texture
         * with those filtering settings.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture " + texture, () -> {}, () -> {}); this.texture = texture; }
        public ResourceLocation texture() { return texture; }
    }
    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;
        /**
         * Sets no line width on setup, unlike Minecraft.
         */
        public LineStateShard(OptionalDouble width) { super("line_width", () -> {}, () -> {}); this.width = width; }
        public OptionalDouble width() { return width; }
    }
}
