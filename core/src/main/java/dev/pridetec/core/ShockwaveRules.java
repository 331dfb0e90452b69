/*
 * Small numeric rules for shockwaves: energy is capped and falls off with squared distance,
 * coordinates are kept inside a margin, and ray gives a vector along one axis.
 */
package dev.pridetec.core;

public final class ShockwaveRules {
    public static double energy(double energy, double distance) {
        // Example: energy 100 at distance 0.5 gives min(8, 18) / (1 + 1) = 4.
        return Math.min(8.0, energy * 0.18)
                / (1 + 4.0 * distance * distance);
    }

    public static double coordinate(double coordinate) {
        return Math.max(0.015, Math.min(0.985, coordinate));
    }

    public static GlassVolume.Vec3 ray(int axis, GlassVolume.Vec3 direction) {
        // Length 2 along the chosen axis, signed like the direction's component on that axis; the
        // other components are zero.
        double coordinate = Math.copySign(2.0, direction.axis(axis));
        return new GlassVolume.Vec3(
                axis == 0 ? coordinate : 0,
                axis == 1 ? coordinate : 0,
                axis == 2 ? coordinate : 0
        );
    }

    private ShockwaveRules() {}
}
