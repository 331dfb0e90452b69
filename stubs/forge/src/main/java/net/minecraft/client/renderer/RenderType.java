// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (SRG names): a vertex layout with its render states.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public abstract class RenderType extends RenderStateShard {
    /**
     * Unlike Minecraft's translucent type, this one sets no block sheet texture or output target.
     */
    private static final RenderType TRANSLUCENT = m_173215_("translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 2097152, true, true,
            CompositeState.m_110628_().m_173292_(f_173066_).m_110685_(f_110139_).m_110671_(f_110152_).m_110691_(true));
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling and sortOnUpload are accepted but kept nowhere; Minecraft's RenderType
     * stores both.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize;
    }

    public static RenderType m_110466_() { return TRANSLUCENT; }
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> state.states.forEach(RenderStateShard::m_110185_), () -> state.states.forEach(RenderStateShard::m_110188_)) {};
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        private CompositeState(List<RenderStateShard> states) { this.states = states; }
        public static Builder m_110628_() { return new Builder(); }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();
            private Builder add(RenderStateShard s) { states.add(s); return this; }
            public Builder m_173292_(RenderStateShard shader) { return add(shader); }
            public Builder m_173290_(RenderStateShard texture) { return add(texture); }
            public Builder m_110685_(RenderStateShard transparency) { return add(transparency); }
            public Builder m_110661_(RenderStateShard cull) { return add(cull); }
            public Builder m_110671_(RenderStateShard lightmap) { return add(lightmap); }
            public Builder m_110677_(RenderStateShard overlay) { return add(overlay); }
            public Builder m_110687_(RenderStateShard writeMask) { return add(writeMask); }
            public Builder m_110663_(RenderStateShard depthTest) { return add(depthTest); }
            public Builder m_110673_(RenderStateShard line) { return add(line); }
            /**
             * The outline flag is ignored, unlike Minecraft's, which records it for outline
             * rendering.
             */
            public CompositeState m_110691_(boolean outline) { return new CompositeState(List.copyOf(states)); }
        }
    }
}
