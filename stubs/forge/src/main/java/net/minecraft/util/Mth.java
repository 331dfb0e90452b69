// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (SRG names).
package net.minecraft.util;

public final class Mth {
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    private Mth() {}
}
