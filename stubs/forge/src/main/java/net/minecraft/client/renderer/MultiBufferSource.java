// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (SRG names): one builder for every render type, drawn by nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder); }

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        private int batches;
        protected BufferSource(BufferBuilder builder) { this.builder = builder; }
        @Override public VertexConsumer m_6299_(RenderType type) { return builder; }
        /** endBatch: the built vertices are handed over and dropped. */
        public void m_109911_() { builder.m_231175_(); batches++; }
        public int batches() { return batches; }
    }
}
