// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource (Mojang names): buffers that
// count what is drawn and upload nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder builder) { return new BufferSource(builder); }

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder builder;
        private int vertices, drawn;

        protected BufferSource(ByteBufferBuilder builder) { this.builder = builder; }

        /**
         * Ignores the render type and counts only vertices; Minecraft fills a real buffer for each
         * render type.
         */
        @Override public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
                public VertexConsumer setColor(float r, float g, float b, float a) { return this; }
                public VertexConsumer setUv(float u, float v) { return this; }
                public VertexConsumer setLight(int packed) { return this; }
                public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }

        /** Ends the batch: counts its vertices as drawn. */
        public void endBatch() { drawn += vertices; vertices = 0; }
        public int drawnVertices() { return drawn; }
    }
}
