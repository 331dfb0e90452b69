/*
 * Builds a repeatable crack pattern for one impact from the hit's seed, position and energy. Every
 * hit gets radial spoke lines. Hits with energy 3.5 and above also get a ring of triangular
 * cutters around the impact point, and hits at energy 5 and above add longer dagger triangles; the
 * edges of every cutter are drawn as lines too. partition splits a fragment polygon by the cutters
 * and rejoins touching pieces whose union is convex, and removes tests a fragment's centre against
 * the cutters. broadCells builds up to twelve jittered Voronoi cells over the unit square, and
 * releaseUnsupported marks as removed every cell with no edge-sharing path to a cell on the
 * square's border.
 */
package dev.pridetec.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class ImpactPattern {
    /**
     * Each cutter is a list of exactly three points, for both the star triangles and the daggers;
     * partition, removes and the edge lines below all rely on that.
     */
    final List<List<Polygons.P>> cutters = new ArrayList<>();
    final List<GlassState.Line> lines = new ArrayList<>();
    private final Polygons.P origin;

    ImpactPattern(GlassState.Hit hit, List<GlassState.Hit> history) {
        origin = new Polygons.P(hit.u(), hit.v());
        // Seeding with the hit's seed makes the same hit reproduce the same pattern, but only
        // while the order of random draws stays the same, since adding or moving one draw shifts
        // every later value.
        Random random = new Random(hit.seed());
        // The number of spokes depends on energy: below 3.5 it is 3 to 5, below 5 it is 4 to 6,
        // and otherwise it is 6 to 9.
        int spokes = hit.energy() < 3.5 ? 3 + random.nextInt(3) : hit.energy() < 5 ? 4 + random.nextInt(3) : 6 + random.nextInt(4);
        double first = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < spokes; i++) {
            // Spokes are spaced evenly from the random start angle and each is nudged by up to
            // ±0.15 radians; with 4 spokes they sit about 90 degrees apart.
            double angle = first + i * Math.PI * 2 / spokes + (random.nextDouble() - .5) * .3;
            double length = .3 + random.nextDouble() * .3;
            var direction = new Polygons.P(Math.cos(angle), Math.sin(angle));
            var side = new Polygons.P(-direction.y(), direction.x());
            var a = origin;
            // The kink point b sits at 44% of the spoke length and is shifted sideways by up to
            // ±0.01, so each spoke bends slightly.
            var b = origin.add(direction.mul(length * .44)).add(side.mul((random.nextDouble() - .5) * .02));
            var c = origin.add(direction.mul(length));
            double heavy = .65 + random.nextDouble() * .25;
            // The two trailing values taper along the spoke: heavy at the origin, heavy*.65 at the
            // kink, and .07 at the tip.
            lines.add(new GlassState.Line(a, b, heavy, heavy * .65));
            lines.add(new GlassState.Line(b, c, heavy * .65, .07));
        }
        // Low-energy hits stop here with no cutters, so partition returns the fragment as one
        // piece and removes returns false.
        if (hit.energy() < 3.5) return;
        int seamPoints = 8 + random.nextInt(5);
        // The radius is .065 below energy 5; from 5 up it is .12 plus .016 per unit, capped at
        // .175. Energy 7 gives .152, while energy 9 would give .184 and is capped.
        double radius = hit.energy() < 5 ? .065 : Math.min(.175, .12 + (hit.energy() - 5) * .016);
        // Alternating outer and inner points form a star around the impact
        List<Polygons.P> star = new ArrayList<>();
        for (int i = 0; i < seamPoints * 2; i++) {
            // There are 2*seamPoints points at π/seamPoints spacing, so they cover the full
            // circle, each jittered by up to ±0.05 radians.
            double angle = first + i * Math.PI / seamPoints + (random.nextDouble() - .5) * .1;
            // Even indices are outer tips at 76–100% of the radius and odd indices are inner
            // notches at 29–44%, which produces the star shape.
            double variance = i % 2 == 0 ? .76 + random.nextDouble() * .24 : .29 + random.nextDouble() * .15;
            double r = radius * variance;
            star.add(origin.add(new Polygons.P(Math.cos(angle) * r, Math.sin(angle) * r)));
        }
        // The fan of triangles from the origin to each consecutive pair of star points, wrapping
        // from the last point back to the first, covers the whole star.
        for (int i = 0; i < star.size(); i++) cutters.add(List.of(origin, star.get(i), star.get((i + 1) % star.size())));
        if (hit.energy() >= 5) {
            int nearImpacts = 0;
            // This counts earlier hits whose Polygons.distance2 to this origin is below .25.
            for (GlassState.Hit old : history) if (Polygons.distance2(origin, new Polygons.P(old.u(), old.v())) < .25) nearImpacts++;
            int daggers = 1 + random.nextInt(3);
            for (int i = 0; i < daggers; i++) {
                double angle = first + Math.PI * 2 * (i + .2) / daggers + (random.nextDouble() - .5) * .5;
                var direction = new Polygons.P(Math.cos(angle), Math.sin(angle));
                var side = new Polygons.P(-direction.y(), direction.x());
                // Each nearby impact, up to three, lengthens every dagger by .13; two nearby
                // impacts add .26.
                double length = .22 + random.nextDouble() * .1 + Math.min(3, nearImpacts) * .13;
                double width = .035 + random.nextDouble() * .035;
                var base = origin.add(direction.mul(radius * .3));
                // The dagger's base straddles a point at 30% of the star radius and is 2*width
                // wide, with its apex at the dagger length along the same direction.
                cutters.add(List.of(base.sub(side.mul(width)), origin.add(direction.mul(length)), base.add(side.mul(width))));
            }
        }
        for (List<Polygons.P> cutter : cutters) {
            // Every cutter has three points, so its outline is exactly three lines at a fixed
            // weight of .23.
            for (int i = 0; i < 3; i++) lines.add(new GlassState.Line(cutter.get(i), cutter.get((i + 1) % 3), .23, .23));
        }
    }

    static List<List<Polygons.P>> broadCells(long seed) {
        Random random = new Random(seed);
        List<Polygons.P> samples = new ArrayList<>();
        // Samples lie on a 3-column by 4-row grid, each jittered by up to ±0.21 of a grid cell.
        for (int y = 0; y < 4; y++) for (int x = 0; x < 3; x++) samples.add(new Polygons.P((x + .5 + (random.nextDouble() - .5) * .42) / 3, (y + .5 + (random.nextDouble() - .5) * .42) / 4));
        // Voronoi cells of the jittered grid, clipped to the unit square
        List<List<Polygons.P>> cells = new ArrayList<>();
        for (Polygons.P sample : samples) {
            List<Polygons.P> cell = Polygons.UNIT;
            // The != check compares references, which works here because each sample is the same
            // object in both loops.
            for (Polygons.P other : samples) if (sample != other) {
                var mid = sample.add(other).mul(.5);
                var normal = other.sub(sample);
                // The clip line passes through the midpoint, perpendicular to the segment between
                // the two samples, so each pass trims the cell to the perpendicular bisector.
                cell = Polygons.half(cell, mid, mid.add(new Polygons.P(-normal.y(), normal.x())), true);
            }
            if (!cell.isEmpty()) cells.add(cell);
        }
        return List.copyOf(cells);
    }

    /**
     * Cutters are applied in order, each to all pieces left so far, so later cutters see pieces
     * already split by earlier ones. An overlap goes to lost as soon as it is cut and is never cut
     * again. The result lists the merged surviving pieces first, then the merged overlaps.
     */
    List<List<Polygons.P>> partition(List<Polygons.P> fragment) {
        List<List<Polygons.P>> kept = new ArrayList<>(List.of(fragment));
        List<List<Polygons.P>> lost = new ArrayList<>();
        for (List<Polygons.P> cutter : cutters) {
            List<List<Polygons.P>> smaller = new ArrayList<>();
            for (List<Polygons.P> piece : kept) {
                var overlap = Polygons.intersect(piece, cutter);
                if (overlap.isEmpty()) smaller.add(piece);
                else { lost.add(overlap); smaller.addAll(Polygons.subtract(piece, cutter)); }
            }
            kept = smaller;
        }
        // Merging the two lists separately means a surviving piece is never joined with an
        // overlap.
        kept = merge(kept);
        kept.addAll(merge(lost));
        return kept;
    }

    boolean removes(List<Polygons.P> fragment) {
        var centre = Polygons.centre(fragment);
        // With no cutters the loop never runs, so the result is false.
        for (List<Polygons.P> cutter : cutters) if (Polygons.contains(cutter, centre)) return true;
        return false;
    }

    // Joins touching pieces whose union is exactly their convex hull
    private static List<List<Polygons.P>> merge(List<List<Polygons.P>> fragments) {
        // Working on a copy leaves the caller's list untouched.
        List<List<Polygons.P>> merged = new ArrayList<>(fragments);
        boolean changed;
        do {
            changed = false;
            // After a merge, indices shift, so the scan stops and restarts from the beginning. The
            // do loop ends after a full pass in which no pair merged.
            for (int i = 0; i < merged.size() && !changed; i++) for (int j = i + 1; j < merged.size(); j++) {
                if (!touch(merged.get(i), merged.get(j))) continue;
                List<Polygons.P> union = new ArrayList<>(merged.get(i));
                union.addAll(merged.get(j));
                var candidate = hull(union);
                // A hull whose area equals the two areas within 1e-10 means the pair's union is
                // already convex. Two unit squares sharing an edge give a hull of area 2 = 1 + 1
                // and are merged; an L-shaped pair has a larger hull and is skipped.
                if (Math.abs(Polygons.area(candidate) - Polygons.area(merged.get(i)) - Polygons.area(merged.get(j))) < 1.0e-10) {
                    merged.set(i, candidate);
                    merged.remove(j);
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return merged;
    }

    /**
     * This is a monotone-chain hull. It sorts the given list in place, so callers pass a scratch
     * list.
     */
    private static List<Polygons.P> hull(List<Polygons.P> points) {
        points.sort(Comparator.comparingDouble(Polygons.P::x).thenComparingDouble(Polygons.P::y));
        List<Polygons.P> lower = new ArrayList<>();
        for (var point : points) {
            while (lower.size() > 1 && turn(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= 1.0e-12) lower.remove(lower.size() - 1);
            lower.add(point);
        }
        // The floor stops the upper pass from popping points that belong to the finished lower
        // chain.
        int floor = lower.size();
        for (int i = points.size() - 2; i >= 0; i--) {
            var point = points.get(i);
            while (lower.size() > floor && turn(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= 1.0e-12) lower.remove(lower.size() - 1);
            lower.add(point);
        }
        // The upper pass ends by re-adding the first sorted point, which is already the first
        // vertex, so that duplicate is removed.
        lower.remove(lower.size() - 1);
        return List.copyOf(lower);
    }

    /**
     * This is the cross product of a→b and a→c, positive when c lies to the left of a→b.
     */
    private static double turn(Polygons.P a, Polygons.P b, Polygons.P c) { return b.sub(a).cross(c.sub(a)); }

    // True when the polygons share a collinear edge segment of non-zero length
    static boolean touch(List<Polygons.P> left, List<Polygons.P> right) {
        for (int i = 0; i < left.size(); i++) for (int j = 0; j < right.size(); j++) {
            var a = left.get(i);
            var direction = left.get((i + 1) % left.size()).sub(a);
            var b = right.get(j);
            var c = right.get((j + 1) % right.size());
            double squared = direction.x() * direction.x() + direction.y() * direction.y();
            // The check skips degenerate left edges and any right edge whose two endpoints are not
            // both on the left edge's line. The cross-product tolerance is not normalised, so it
            // scales with the edge length.
            if (squared < 1.0e-16 || Math.abs(direction.cross(b.sub(a))) > 1.0e-8 || Math.abs(direction.cross(c.sub(a))) > 1.0e-8) continue;
            // This projects b and c onto the left edge as fractions, where 0 is a and 1 is the
            // edge's far end.
            double first = ((b.x() - a.x()) * direction.x() + (b.y() - a.y()) * direction.y()) / squared;
            double second = ((c.x() - a.x()) * direction.x() + (c.y() - a.y()) * direction.y()) / squared;
            // The overlap of the projected range with [0,1] must exceed 1e-6. Fractions 0.5 and 2
            // overlap on [0.5,1], which counts; edges meeting only at an endpoint give 0, which
            // does not.
            if (Math.min(1, Math.max(first, second)) - Math.max(0, Math.min(first, second)) > 1.0e-6) return true;
        }
        return false;
    }

    /**
     * The removed set is updated in place: a breadth-first search spreads from border cells
     * through shared edges. If no cell is anchored, every cell ends up removed.
     */
    static void releaseUnsupported(List<List<Polygons.P>> cells, BitSet removed) {
        BitSet grounded = new BitSet();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < cells.size(); i++) {
            // The seeds are cells that are not already removed and have an edge on the square's
            // border.
            if (!removed.get(i) && anchored(cells.get(i))) { grounded.set(i); queue.add(i); }
        }
        while (!queue.isEmpty()) {
            int current = queue.remove();
            // Each cell taken from the queue is tested against every cell, so the search makes on
            // the order of n² touch calls.
            for (int other = 0; other < cells.size(); other++) {
                if (removed.get(other) || grounded.get(other) || !touch(cells.get(current), cells.get(other))) continue;
                grounded.set(other);
                queue.add(other);
            }
        }
        for (int i = 0; i < cells.size(); i++) if (!grounded.get(i)) removed.set(i);
    }

    // A cell is anchored when one of its edges lies on the border of the unit square
    private static boolean anchored(List<Polygons.P> cell) {
        for (int i = 0; i < cell.size(); i++) {
            var a = cell.get(i);
            var b = cell.get((i + 1) % cell.size());
            // Degenerate edges are skipped. A cell that meets the border only at a vertex is not
            // anchored, because both endpoints of one edge must lie on the same border line.
            if (Polygons.distance2(a, b) < 1.0e-10) continue;
            if ((Math.abs(a.x()) < 1.0e-8 && Math.abs(b.x()) < 1.0e-8) || (Math.abs(a.x() - 1) < 1.0e-8 && Math.abs(b.x() - 1) < 1.0e-8)
                    || (Math.abs(a.y()) < 1.0e-8 && Math.abs(b.y()) < 1.0e-8) || (Math.abs(a.y() - 1) < 1.0e-8 && Math.abs(b.y() - 1) < 1.0e-8)) return true;
        }
        return false;
    }
}
