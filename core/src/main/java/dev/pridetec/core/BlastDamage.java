/*
 * Turns one explosion's energy into damage. Nothing changes at or below zero, and from 26 up the
 * target is destroyed. In between, a pane gets a fan of triangular holes plus one or two crack
 * webs, while a cube takes pressure on the face pointing toward the blast.
 */
package dev.pridetec.core;

import dev.pridetec.core.Polygons.P;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Damage rules for one explosion against a pane or a glass cube. */
public final class BlastDamage {
    /** Holes punched by partial blast damage, one triangle per rim segment around a jittered centre. */
    public static List<List<Polygons.P>> holes(double energy, long seed) {
        // Below 3.5 there are no holes. Above it, t scales the fan linearly from nothing at 3.5 to
        // full size at 10, so energy 6.75 gives t = 0.5.
        if (energy < 3.5) return List.of();
        Random rng = new Random(seed);
        List<List<Polygons.P>> holes = new ArrayList<>();

        double t = Math.min(1, Math.max(0, (energy - 3.5) / 6.5));
        P c = new P(0.5 + (rng.nextDouble() - 0.5) * 0.025, 0.5 + (rng.nextDouble() - 0.5) * 0.025);
        List<P> points = new ArrayList<>();
        // Rays sit at 45° steps jittered by up to ±0.08 rad and alternate short (0.33–0.365) and
        // long (0.55–0.585) radii times t. The result is an eight-pointed star around a centre
        // within 0.0125 of the middle.
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4 + (rng.nextDouble() - 0.5) * 0.16;
            double r = (k % 2 == 0 ? 0.33 + rng.nextDouble() * 0.035 : 0.55 + rng.nextDouble() * 0.035) * t;
            points.add(new P(c.x() + Math.cos(a) * r, c.y() + Math.sin(a) * r));
        }
        // Each pair of neighbouring rim points, together with the centre, forms one triangle;
        // index 7 wraps to 0.
        for (int k = 0; k < 8; k++) holes.add(List.of(c, points.get(k), points.get((k + 1) % 8)));
        return List.copyOf(holes);
    }

    public static GlassState pane(GlassState before, double energy, long seed, int maxWebs) {
        if (energy <= 0) return before;
        if (energy >= 26) return before.destroy();
        GlassState s = energy >= 3.5 ? before.cut(holes(energy, seed)) : before;
        Random rng = new Random(seed);
        // Each web lands at the centre of the largest remaining fragment with energy capped at 3:
        // one web below 3.5, two from 3.5 up.
        int webs = energy < 3.5 ? 1 : 2;
        for (int i = 0; i < webs; i++) {
            int best = -1;
            double bestArea = 0;
            for (int j = 0; j < s.fragments().size(); j++) if (!s.removed(j)) {
                double a = Polygons.area(s.fragments().get(j)); if (a > bestArea) { bestArea = a; best = j; }
            }
            if (best < 0) break;
            P origin = Polygons.centre(s.fragments().get(best));
            s = s.impact(origin.x(), origin.y(), Math.min(3, energy), rng.nextLong(), maxWebs);
        }
        return s.blastRecipe(before, energy, seed, maxWebs);
    }

    public static GlassVolume cube(GlassVolume before, GlassVolume.Vec3 fromCentre,
                                   double energy, long seed, int maxWebs) {
        if (energy <= 0) return before;
        if (energy >= 26) return before.destroy();
        // The axis with the largest absolute offset wins, and ties go to the lower index. Faces
        // come in pairs per axis, positive side first, so (0.2, -0.7, 0.1) gives axis 1, negative
        // side, face index 3.
        int axis = 0;
        for (int i = 1; i < 3; i++)
            if (Math.abs(fromCentre.axis(i)) > Math.abs(fromCentre.axis(axis))) axis = i;
        GlassVolume.Face face = GlassVolume.Face.values()[axis * 2 + (fromCentre.axis(axis) > 0 ? 0 : 1)];
        return before.pressure(face, energy, seed, maxWebs);
    }

    public static double incidence(double dx, double dy, double dz, int axis) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction counts as head-on. Otherwise the result is 0.05 + 0.95·cos²,
        // which gives 1 along the axis, 0.525 at 45° and 0.05 when grazing.
        if (len < 1e-12) return 1;
        double c = Math.abs(axis == 0 ? dx : axis == 1 ? dy : dz) / len;
        return 0.05 + 0.95 * c * c;
    }

    public static double shardSpeed(double energy) {
        // Starts at 0.15 and grows with the square root of energy, hitting the 0.95 cap at energy
        // 40; energy 10 gives 0.55.
        return Math.min(0.95, 0.15 + 0.8 * Math.sqrt(Math.max(0, energy) / 40));
    }


    private BlastDamage() {}
}
