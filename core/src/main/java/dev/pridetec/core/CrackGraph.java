/*
 * Builds one hit's crack pattern in unit-square coordinates. Rays from the impact point, seeded
 * from the hit's seed and position, split the square into wedges, and chords across each wedge
 * split it again into cells near, mid and far from the impact. partition clips these cells to an
 * existing fragment and folds slivers into neighbours. breakOut and breakOutBullet then mark
 * pieces as gone by growing outward, and visibleEdges and newEdges turn the surviving pieces into
 * deduplicated crack lines.
 */
package dev.pridetec.core;

import dev.pridetec.core.Polygons.P;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class CrackGraph {
    /**
     * The squared edge test in tooSmall uses a bound just under the square of this value.
     */
    static final double MIN_EDGE = 0.010;
    /**
     * Compared against twice the area divided by the longest edge, a rough thickness of the piece.
     */
    static final double MIN_WIDTH = 0.015;
    static final double MIN_AREA = 0.0003;
    /**
     * Wedges between consecutive rays, split by chords, together covering the unit square;
     * partition clips them to a real fragment.
     */
    final List<List<P>> cells = new ArrayList<>();
    final P origin;
    CrackGraph(GlassState.Hit hit) { this(hit, false); }

    CrackGraph(GlassState.Hit hit, boolean star) {
        this.origin = new P(hit.u(), hit.v());
        // Mixing the hit position into the seed and then scrambling with the SplitMix64 finalizer
        // gives different patterns for the same seed at different points, while identical hits
        // repeat.
        long positionBits =
                Double.doubleToLongBits(hit.u()) ^ Long.rotateLeft(Double.doubleToLongBits(hit.v()), 27);
        long blockSeed = hit.seed() ^ positionBits;
        blockSeed = (blockSeed ^ blockSeed >>> 30) * 0xbf58476d1ce4e5b9L;
        blockSeed = (blockSeed ^ blockSeed >>> 27) * 0x94d049bb133111ebL;
        Random rng = new Random(blockSeed ^ (blockSeed >>> 31));
        // Ray count is 3–5 below energy 3.5, 4–6 below 5, and 6–9 otherwise.
        int count = hit.energy() < 3.5
                ? 3 + rng.nextInt(3) : hit.energy() < 5 ? 4 + rng.nextInt(3) : 6 + rng.nextInt(4);
        double start = rng.nextDouble() * Math.PI * 2;
        List<P> d = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each ray stays within 0.21 of a spacing of its even slot, so neighbours never swap
            // and the rays keep counter-clockwise order, which the wedge cuts rely on.
            double a = start + Math.PI * 2 * (i + (rng.nextDouble() - 0.5) * 0.42) / count;
            d.add(new P(Math.cos(a), Math.sin(a)));
        }
        for (int i = 0; i < count; i++) {
            // t is the distance along the unit ray to the first side of the square it meets; 4 is
            // only an upper bound above the diagonal length.
            double t = 4;
            if (d.get(i).x() > 0) t = Math.min(t, (1 - origin.x()) / d.get(i).x());
            else if (d.get(i).x() < 0) t = Math.min(t, -origin.x() / d.get(i).x());
            if (d.get(i).y() > 0) t = Math.min(t, (1 - origin.y()) / d.get(i).y());
            else if (d.get(i).y() < 0) t = Math.min(t, -origin.y() / d.get(i).y());
            P edge = origin.add(d.get(i).mul(t));
            // A ray ending close to a corner is snapped onto it, if that keeps the ray order.
            for (P corner : Polygons.UNIT)
                if (Polygons.distance2(edge, corner) < 0.000625 && Polygons.distance2(origin, corner) > 0.0025) {
                    P v = corner.sub(origin); P u = v.mul(1 / Math.sqrt(Polygons.distance2(corner, origin)));
                    if (d.get((i + count - 1) % count).cross(u) > 1e-8 && u.cross(d.get((i + 1) % count)) > 1e-8) d.set(i, u);
                    // Only the first nearby corner is tried, whether or not it was taken.
                    break;
                }
        }
        double[] innerA = new double[count], innerB = new double[count];
        // Star chords alternate short and long distances along the rays, then are scaled together
        // so the inner star covers area 0.120. Because area is quadratic in distance, a raw area
        // of 0.06 gives scale √2 ≈ 1.41.
        if (star) {
            double starArea = 0;
            for (int i = 0; i < count; i++) {
                double baseD = i % 2 == 0 ? 0.130 : 0.250;
                innerA[i] = baseD + rng.nextDouble() * 0.040; innerB[i] = baseD + rng.nextDouble() * 0.040;
                starArea += innerA[i] * innerB[i] * d.get(i).cross(d.get((i + 1) % count)) * 0.5;
            }
            double scale = Math.sqrt(0.120 / starArea);
            for (int i = 0; i < count; i++) { innerA[i] *= scale; innerB[i] *= scale; }
        }
        for (int i = 0; i < count; i++) {
            P a = d.get(i), b = d.get((i + 1) % count);
            // The wedge is the part of the square between ray a and the next ray b.
            List<P> rest = Polygons.half(Polygons.UNIT, origin, origin.add(a), true);
            rest = Polygons.half(rest, origin, origin.add(b), false);
            if (rest.isEmpty()) continue;
            // Weak hits leave about 55% of wedges uncut.
            if (hit.energy() < 3.5 && rng.nextDouble() < 0.55) {
                cells.add(rest);
                continue;
            }
            // Without star, the first chord lies 0.07–0.125 out on each ray. The second lies
            // 0.17–0.30 out, or 0.32–0.45 with star.
            double r1 = star ? innerA[i] : 0.07 + rng.nextDouble() * 0.055;
            double r2 = star ? innerB[i] : 0.07 + rng.nextDouble() * 0.055;
            double r3 = (star ? 0.32 : 0.17) + rng.nextDouble() * 0.13;
            double r4 = (star ? 0.32 : 0.17) + rng.nextDouble() * 0.13;
            P p = origin.add(a.mul(r1)), q = origin.add(b.mul(r2));
            List<P> inner = Polygons.half(rest, p, q, true);
            List<P> outer = Polygons.half(rest, p, q, false);
            if (!inner.isEmpty()) cells.add(inner);
            // Weak hits stop after one chord, giving at most two cells per wedge; stronger hits
            // split the outer part again into mid and far.
            if (hit.energy() < 3.5) {
                if (!outer.isEmpty()) cells.add(outer);
                continue;
            }
            p = origin.add(a.mul(r3)); q = origin.add(b.mul(r4));
            List<P> mid = Polygons.half(outer, p, q, true), far = Polygons.half(outer, p, q, false);
            if (!mid.isEmpty()) cells.add(mid);
            if (!far.isEmpty()) cells.add(far);
        }
    }

    /**
     * Clips the crack cells against the given polygon and merges pieces that are too small into the touching
     * neighbour giving the largest convex union.
     */
    List<List<P>> partition(List<P> old) {
        List<List<P>> pieces = new ArrayList<>();
        for (List<P> cell : cells) {
            List<P> p = Polygons.intersect(old, cell);
            if (!p.isEmpty()) pieces.add(p);
        }
        // Each pass merges the first too-small piece into the touching neighbour that gives the
        // largest convex union. It stops when no piece is too small, when one piece is left, or
        // when that piece has no such neighbour; in the last case it and any later small pieces
        // stay.
        while (true) {
            int narrow = -1;
            for (int i = 0; i < pieces.size(); i++) if (tooSmall(pieces.get(i))) { narrow = i; break; }
            if (narrow < 0 || pieces.size() == 1) return pieces;
            int target = -1; double bestArea = 0; List<P> merged = null;
            for (int i = 0; i < pieces.size(); i++) {
                if (i == narrow || !ImpactPattern.touch(pieces.get(narrow), pieces.get(i))) continue;
                List<P> candidate = convexUnion(pieces.get(narrow), pieces.get(i));
                if (candidate != null && Polygons.area(candidate) > bestArea) { target = i; merged = candidate; bestArea = Polygons.area(candidate); }
            }
            if (target < 0) return pieces;
            // Replaces before removing, since removal shifts the indices after narrow.
            pieces.set(target, merged); pieces.remove(narrow);
        }
    }

    static boolean tooSmall(List<P> p) {
        double maxEdge = 0;
        for (int i = 0; i < p.size(); i++) {
            double d2 = Polygons.distance2(p.get(i), p.get((i + 1) % p.size()));
            // The bound is just under 0.01 squared, so any edge shorter than about 0.01 makes the
            // piece too small.
            if (d2 < 9.999990000000001e-05) return true;
            maxEdge = Math.max(maxEdge, d2);
        }
        double area = Polygons.area(p);
        // Also too small below area 0.0003 or when thin. A triangle with base 0.3 and height 0.01
        // has area 0.0015 and width 2·0.0015/0.3 = 0.01 < 0.015, so it counts as too small.
        return area < MIN_AREA || 2 * area / Math.sqrt(maxEdge) < MIN_WIDTH;
    }

    private static List<P> convexUnion(List<P> a, List<P> b) {
        List<P> all = new ArrayList<>(a); all.addAll(b);
        // Monotone chain hull over both vertex sets. Points are sorted by x then y, the lower
        // chain is built forward and the upper chain backward, and non-left turns are dropped so
        // collinear points vanish.
        all.sort(Comparator.comparingDouble(P::x).thenComparingDouble(P::y));
        List<P> hull = new ArrayList<>(); int lower;
        for (P p : all) {
            while (hull.size() > 1 && turn(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 1e-12)
                hull.remove(hull.size() - 1);
            hull.add(p);
        }
        lower = hull.size();
        for (int i = all.size() - 2; i >= 0; i--) {
            P p = all.get(i);
            while (hull.size() > lower && turn(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 1e-12)
                hull.remove(hull.size() - 1);
            hull.add(p);
        }
        // The last point repeats the first.
        hull.remove(hull.size() - 1);
        // The union is accepted only when both areas add up to the hull area, meaning the two
        // pieces exactly fill their hull; otherwise the result is null.
        return Math.abs(Polygons.area(hull) - Polygons.area(a) - Polygons.area(b)) < 1e-10
                ? List.copyOf(hull) : null;
    }

    // Repeatedly merges touching pieces whose union is still convex.
    static void mergeConvex(List<List<P>> pieces) {
        boolean changed;
        do {
            changed = false;
            search:
            for (int i = 0; i < pieces.size(); i++)
                for (int j = i + 1; j < pieces.size(); j++) if (ImpactPattern.touch(pieces.get(i), pieces.get(j))) {
                    List<P> hull = convexUnion(pieces.get(i), pieces.get(j));
                    // A merge shifts indices, so the scan restarts; the loop ends after a full
                    // pass without a merge.
                    if (hull != null) { pieces.set(i, hull); pieces.remove(j); changed = true; break search; }
                }
        } while (changed);
    }

    private static double turn(P a, P b, P c) { return b.sub(a).cross(c.sub(a)); }

    void breakOut(List<List<P>> pieces, BitSet gone, GlassState.Hit hit, List<GlassState.Hit> impacts) {
        // Hits below 3.5 only crack, and nothing falls out.
        if (hit.energy() < 3.5) return;
        BitSet active = new BitSet();
        // Cells containing the impact point break first.
        for (int i = 0; i < pieces.size(); i++)
            if (Polygons.contains(pieces.get(i), origin)) { gone.set(i); active.set(i); }
        // Stronger hits also release connected cells near the impact, more when earlier hits landed nearby.
        if (hit.energy() >= 5) {
            // Earlier hits within 0.4 (0.16 squared) of this one count as nearby.
            int nearImpacts = 0;
            for (GlassState.Hit old : impacts)
                if (Polygons.distance2(origin, new P(old.u(), old.v())) < 0.16) nearImpacts++;
            // Energy 8 with one nearby hit gives target area 0.03·4 + 0.055 = 0.175 and radius
            // 0.46.
            double target = 0.03 * (hit.energy() - 4) + 0.055 * nearImpacts, released = 0;
            double radius = 0.34 + 0.12 * nearImpacts;
            // Each step takes the remaining piece whose centre is nearest the origin, inside the
            // radius and touching a released piece. Growth stops at the target area or when
            // nothing qualifies, so the last step may overshoot.
            while (released < target) {
                int best = -1; double bestD = Double.POSITIVE_INFINITY;
                for (int i = 0; i < pieces.size(); i++) {
                    if (gone.get(i)) continue;
                    double d = Polygons.distance2(Polygons.centre(pieces.get(i)), origin);
                    if (d > radius * radius || d >= bestD) continue;
                    for (int j = active.nextSetBit(0); j >= 0; j = active.nextSetBit(j + 1))
                        if (ImpactPattern.touch(pieces.get(i), pieces.get(j))) { best = i; bestD = d; break; }
                }
                if (best < 0) break;
                released += Polygons.area(pieces.get(best));
                gone.set(best); active.set(best);
            }
        }
        // Pieces under the size limits are dropped as well before ImpactPattern.releaseUnsupported
        // works from the gone set.
        for (int i = 0; i < pieces.size(); i++) if (tooSmall(pieces.get(i))) gone.set(i);
        ImpactPattern.releaseUnsupported(pieces, gone);
    }


    /** Accumulated bullet damage pierces farther. */
    void breakOutBullet(List<List<P>> pieces, BitSet gone, GlassState.Hit hit, double accumulated, P centre) {
        if (hit.energy() < 3.5) return;
        // Begins with the pieces that contain the impact point; released also counts any pieces
        // already marked gone on entry.
        for (int i = 0; i < pieces.size(); i++) if (Polygons.contains(pieces.get(i), origin)) gone.set(i);
        // Energy 12 with accumulated 30 gives 0.12 + 0.04·18 + 0.03·2 = 0.90, capped at 0.72 −
        // 0.02 = 0.70.
        double maxArea = accumulated < 40 ? 0.72 : 0.98;
        double target = Math.min(maxArea - 0.02, 0.12 + Math.max(0, accumulated - hit.energy()) * 0.04
                + Math.max(0, hit.energy() - 10) * 0.03);
        double released = 0;
        for (int i = 0; i < pieces.size(); i++) if (gone.get(i)) released += Polygons.area(pieces.get(i));
        // Growth runs only when earlier damage has built up or the shot exceeds energy 10;
        // otherwise only the struck cells fall.
        if (accumulated > hit.energy() || hit.energy() > 10) {
            while (released < target) {
                int best = -1; double bestD = Double.POSITIVE_INFINITY;
                for (int i = 0; i < pieces.size(); i++) {
                    if (gone.get(i)) continue;
                    // A piece that would push the released area past maxArea is skipped, so growth
                    // never adds beyond it.
                    if (released + Polygons.area(pieces.get(i)) > maxArea) continue;
                    double d = Polygons.distance2(Polygons.centre(pieces.get(i)), centre);
                    if (d >= bestD) continue;
                    // Growth reaches from any gone piece and is ordered by distance to centre, not
                    // origin.
                    for (int j = gone.nextSetBit(0); j >= 0; j = gone.nextSetBit(j + 1))
                        if (ImpactPattern.touch(pieces.get(i), pieces.get(j))) { best = i; bestD = d; break; }
                }
                if (best < 0) break;
                released += Polygons.area(pieces.get(best)); gone.set(best);
            }
        }
        for (int i = 0; i < pieces.size(); i++) if (tooSmall(pieces.get(i))) gone.set(i);
        ImpactPattern.releaseUnsupported(pieces, gone);
    }

    static List<GlassState.Line> visibleEdges(List<List<P>> pieces, BitSet gone, List<GlassState.Hit> hits) {
        Map<String, GlassState.Line> out = new LinkedHashMap<>();
        // Only surviving pieces contribute, and edges whose midpoint lies on the square's border
        // are left out.
        for (int i = 0; i < pieces.size(); i++) if (!gone.get(i)) {
            List<P> p = pieces.get(i);
            for (int j = 0; j < p.size(); j++) {
                P a = p.get(j), b = p.get((j + 1) % p.size());
                P mid = a.add(b).mul(0.5);
                if (mid.x() < 1e-9 || mid.x() > 0.999999999 || mid.y() < 1e-9 || mid.y() > 0.999999999) continue;
                // Ordering endpoints by x then y and rounding to 1e-8 gives an edge shared by two
                // neighbours one key, so it is kept once; the map keeps first-seen order.
                if (a.x() > b.x() || a.x() == b.x() && a.y() > b.y()) { P t = a; a = b; b = t; }
                String key = Math.round(a.x() * 1e8) + ":" + Math.round(a.y() * 1e8)
                        + ":" + Math.round(b.x() * 1e8) + ":" + Math.round(b.y() * 1e8);
                out.putIfAbsent(key, new GlassState.Line(a, b, strength(a, hits), strength(b, hits)));
            }
        }
        return List.copyOf(out.values());
    }

    static List<GlassState.Line> newEdges(List<List<P>> after, List<P> old, GlassState.Hit hit) {
        return newEdges(after, old, List.of(hit));
    }

    static List<GlassState.Line> newEdges(List<List<P>> after, List<P> old, List<GlassState.Hit> hits) {
        List<GlassState.Line> out = new ArrayList<>();
        // All pieces count here, because the BitSet is empty.
        for (GlassState.Line l : visibleEdges(after, new BitSet(), hits)) {
            P mid = l.a().add(l.b()).mul(0.5);
            boolean original = false;
            for (int i = 0; i < old.size(); i++) {
                P a = old.get(i), b = old.get((i + 1) % old.size());
                // An edge counts as already present when its midpoint lies on the infinite line
                // through any side of old.
                if (Math.abs(b.sub(a).cross(mid.sub(a))) < 1e-10) { original = true; break; }
            }
            if (!original) out.add(l);
        }
        return out;
    }

    private static double strength(P p, List<GlassState.Hit> hits) {
        // Distance to the nearest hit, capped at 1, sets strength 0.80 − 1.35·d, floored at 0.07.
        // That gives 0.80 at a hit, 0.53 at distance 0.2, and 0.07 from about 0.54 out.
        double d = 1;
        for (GlassState.Hit h : hits) d = Math.min(d, Math.sqrt(Polygons.distance2(p,
                new P(h.u(), h.v()))));
        return Math.max(0.07, 0.80 - d * 1.35);
    }
}
