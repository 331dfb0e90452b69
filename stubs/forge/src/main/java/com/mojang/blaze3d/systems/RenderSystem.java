// Stand-in for Mojang blaze3d's RenderSystem: keeps the render state it is given; draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Unlike Minecraft's RenderSystem, no setter here asserts or queues work for the render thread,
 * and no call reaches OpenGL.
 */
public final class RenderSystem {
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static Supplier<ShaderInstance> shader = () -> null;
    private static boolean depthTest, blend, cull = true, depthMask = true;
    private static int activeTexture, depthFunc = 0x0203;
    private static float lineWidth = 1.0F;

    public static int getShaderTexture(int unit) { return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0; }
    public static void setShaderTexture(int unit, int texture) { if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture; }
    public static void activeTexture(int unit) { activeTexture = unit; }
    public static void bindTexture(int texture) { }
    public static ShaderInstance getShader() { return shader.get(); }
    public static void setShader(Supplier<ShaderInstance> value) { shader = value; }
    public static float[] getShaderColor() { return shaderColor; }
    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void depthMask(boolean value) { depthMask = value; }
    public static void depthFunc(int value) { depthFunc = value; }
    /**
     * The blend factors are dropped in this stub; Minecraft passes them on to its GL state
     * tracking.
     */
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { }
    public static void lineWidth(float value) { lineWidth = value; }
    private RenderSystem() {}
}
