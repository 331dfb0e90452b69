// Stand-in for LWJGL's org.lwjgl.opengl.GL13 (constants only; there is no GPU here).
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;
}
