/*
 * Reroutes the vertex data fetch inside VertexBuffer.upload. When the check on the rendered buffer
 * is true, a shared zero-length buffer is returned; otherwise the real vertex data passes through.
 */
package dev.pridetec.forge.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Index-only uploads send an empty vertex buffer. */
@Mixin(VertexBuffer.class)
public abstract class ChunkIndexUploadFix {
    /**
     * One read-only, zero-capacity buffer is shared by every upload, so nothing can write into it
     * and no allocation happens per call.
     */
    @Unique
    private static final ByteBuffer glass$emptyVertices = ByteBuffer.allocate(0).asReadOnlyBuffer();

    @Redirect(method = "upload", at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;vertexBuffer()Ljava/nio/ByteBuffer;"))
    private java.nio.ByteBuffer glass$skipAbsentVertices(final BufferBuilder.RenderedBuffer rendered) {
        return rendered.m_231198_().f_166799_() ? glass$emptyVertices : rendered.m_231196_();
    }
}
