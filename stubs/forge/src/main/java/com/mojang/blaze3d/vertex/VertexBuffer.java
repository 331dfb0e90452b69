// Stand-in for Mojang blaze3d's VertexBuffer (SRG names): a do-nothing GPU buffer that keeps the last upload's size.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class VertexBuffer {
    private int uploadedBytes;

    public void m_231221_(BufferBuilder.RenderedBuffer rendered) {
        ByteBuffer vertices = rendered.m_231196_();
        uploadedBytes = vertices.remaining();
    }

    public int uploadedBytes() { return uploadedBytes; }
}
