// Stand-in for LWJGL's org.lwjgl.opengl.GL14 (constants only; there is no GPU here).
package org.lwjgl.opengl;

public class GL14 {
    public static final int GL_BLEND_DST_RGB = 0x80C8;
    public static final int GL_BLEND_SRC_RGB = 0x80C9;
    public static final int GL_BLEND_DST_ALPHA = 0x80CA;
    public static final int GL_BLEND_SRC_ALPHA = 0x80CB;
}
