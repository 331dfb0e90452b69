// Stand-in for LWJGL's org.lwjgl.opengl.GL11: there is no GPU here, so every query answers the
// default state of a fresh OpenGL context.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_LINE_WIDTH = 0x0B21;
    public static final int GL_CULL_FACE = 0x0B44;
    public static final int GL_DEPTH_TEST = 0x0B71;
    public static final int GL_DEPTH_WRITEMASK = 0x0B72;
    public static final int GL_DEPTH_FUNC = 0x0B74;
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    public static boolean glIsEnabled(int cap) { return false; }

    public static boolean glGetBoolean(int name) { return name == GL_DEPTH_WRITEMASK; }

    public static int glGetInteger(int name) { return 0; }

    public static float glGetFloat(int name) { return name == GL_LINE_WIDTH ? 1.0F : 0.0F; }
}
