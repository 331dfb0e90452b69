// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType (Mojang names).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class RenderType extends RenderStateShard {
    /**
     * Built with no shards, so setup and clear do nothing; Minecraft's layers set a block shader,
     * the block atlas and the lightmap.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder().createCompositeState(true));
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling and sortOnUpload are dropped here; Minecraft keeps both on the type.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize;
    }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutout() { return CUTOUT; }
    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState), () -> state.shards.forEach(RenderStateShard::clearRenderState)) {};
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }

    public static final class CompositeState {
        final List<RenderStateShard> shards;
        private CompositeState(List<RenderStateShard> shards) { this.shards = List.copyOf(shards); }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();
            private CompositeStateBuilder add(RenderStateShard shard) { shards.add(shard); return this; }
            public CompositeStateBuilder setShaderState(ShaderStateShard s) { return add(s); }
            public CompositeStateBuilder setTextureState(TextureStateShard s) { return add(s); }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return add(s); }
            public CompositeStateBuilder setCullState(CullStateShard s) { return add(s); }
            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return add(s); }
            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return add(s); }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return add(s); }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return add(s); }
            public CompositeStateBuilder setLineState(LineStateShard s) { return add(s); }
            /**
             * outline is ignored and unset states get no default shard, unlike Minecraft, which
             * fills each unset state with its default.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(shards); }
        }
    }
}
