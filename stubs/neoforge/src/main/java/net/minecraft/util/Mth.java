// Stand-in for Minecraft 1.21.1's net.minecraft.util.Mth (Mojang names).
package net.minecraft.util;

public final class Mth {
    /**
     * Exact here; Minecraft reads sin and cos from a lookup table.
     */
    public static float sin(float value) { return (float) Math.sin(value); }
    public static float cos(float value) { return (float) Math.cos(value); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static int floor(double value) { return (int) Math.floor(value); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    private Mth() {}
}
