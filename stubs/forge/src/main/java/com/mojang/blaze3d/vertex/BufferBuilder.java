// Stand-in for Mojang blaze3d's BufferBuilder (SRG names): collects vertex floats; nothing reaches a GPU.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

public class BufferBuilder implements VertexConsumer {
    private final FloatArrayList data;
    private int vertices;

    public BufferBuilder(int capacity) { data = new FloatArrayList(capacity); }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { data.add((float) x); data.add((float) y); data.add((float) z); return this; }
    @Override public VertexConsumer m_85950_(float r, float g, float b, float a) { data.add(r); data.add(g); data.add(b); data.add(a); return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { data.add(u); data.add(v); return this; }
    @Override public VertexConsumer m_85969_(int light) { data.add(Float.intBitsToFloat(light)); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { data.add(x); data.add(y); data.add(z); return this; }
    @Override public void m_5752_() { vertices++; }

    public int vertices() { return vertices; }

    /** end(): hands over what was built and starts empty again. */
    public RenderedBuffer m_231175_() {
        // Unlike Minecraft, this stub has no begin(), and ending it when nothing was started does
        // not throw.
        ByteBuffer bytes = ByteBuffer.allocate(data.size() * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < data.size(); i++) bytes.putFloat(data.getFloat(i));
        bytes.flip();
        RenderedBuffer out = new RenderedBuffer(bytes, new DrawState(vertices == 0 && data.isEmpty(), vertices));
        data.clear();
        vertices = 0;
        return out;
    }

    public record DrawState(boolean f_166799_, int vertexCount) {}

    public static final class RenderedBuffer {
        private final ByteBuffer vertices;
        private final DrawState state;
        RenderedBuffer(ByteBuffer vertices, DrawState state) { this.vertices = vertices; this.state = state; }
        public ByteBuffer m_231196_() { return vertices; }
        public DrawState m_231198_() { return state; }
    }
}
