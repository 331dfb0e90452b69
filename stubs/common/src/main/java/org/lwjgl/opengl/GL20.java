// Stand-in for LWJGL's org.lwjgl.opengl.GL20: there is no GPU here, so binding a program does nothing.
package org.lwjgl.opengl;

public class GL20 {
    public static final int GL_CURRENT_PROGRAM = 0x8B8D;

    public static void glUseProgram(int program) { }
}
