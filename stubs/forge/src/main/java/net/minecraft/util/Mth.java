// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (SRG names).
package net.minecraft.util;

public final class Mth {
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    private Mth() {}
}
