/*
 * Clips small convex polygons given as point lists, with area, vertex-average and containment
 * helpers. half clips a polygon to one side of a line. intersect applies half once per clip edge
 * and keeps the left side, which is the inside for counter-clockwise loops such as UNIT. subtract
 * uses half twice per cutter edge to split off the outside pieces. Results with fewer than three
 * points or under 1e-10 area come back empty.
 */
package dev.pridetec.core;

import java.util.ArrayList;
import java.util.List;

/** Conservative clipper for the small convex pane polygons used here. */
public final class Polygons {
    public record P(double x, double y) {
        public P add(P other) { return new P(x + other.x, y + other.y); }
        public P sub(P other) { return new P(x - other.x, y - other.y); }
        public P mul(double s) { return new P(x * s, y * s); }
        public double cross(P other) { return x * other.y - y * other.x; }
    }

    public static final List<P> UNIT = List.of(new P(0, 0), new P(1, 0), new P(1, 1), new P(0, 1));

    private Polygons() {}

    public static double area(List<P> polygon) {
        double sum = 0;
        for (int i = 0; i < polygon.size(); i++) sum += polygon.get(i).cross(polygon.get((i + 1) % polygon.size()));
        return Math.abs(sum) * 0.5;
    }

    /**
     * Averages the vertices, which is not the area centroid; an empty list gives NaN from 0/0.
     */
    public static P centre(List<P> polygon) {
        double x = 0, y = 0;
        for (P point : polygon) { x += point.x; y += point.y; }
        return new P(x / polygon.size(), y / polygon.size());
    }

    /**
     * Accepts points inside or on the boundary of a counter-clockwise convex loop, with 1e-9 slack
     * for points just right of an edge; a list of fewer than three points never contains anything.
     */
    public static boolean contains(List<P> polygon, P point) {
        for (int i = 0; i < polygon.size(); i++) {
            P a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            if ((b.x - a.x) * (point.y - a.y) - (b.y - a.y) * (point.x - a.x) < -1.0E-9) return false;
        }
        return polygon.size() >= 3;
    }

    /** Clips the polygon to the chosen side of the directed line through a and b. */
    public static List<P> half(List<P> polygon, P a, P b, boolean leftSide) {
        if (polygon.isEmpty()) return List.of();
        double dx = b.x - a.x, dy = b.y - a.y;

        double sign = leftSide ? 1.0 : -1.0;
        int kept = 0;
        boolean canonical = true;
        for (int i = 0; i < polygon.size(); i++) {
            P point = polygon.get(i);
            double side = dx * (point.y - a.y) - dy * (point.x - a.x);
            // Points lying exactly on the line count as kept.
            if (side * sign >= 0.0) kept++;
            // A neighbour within 1e-9 (a squared distance of 1e-18) marks the list as holding a
            // repeated point.
            if (distance2(point, polygon.get((i + 1) % polygon.size())) <= 1.0E-18) canonical = false;
        }
        if (kept == 0) return List.of();
        // With every point kept, the input comes back unchanged unless it is degenerate or holds
        // repeats.
        if (kept == polygon.size()) {
            if (polygon.size() < 3 || area(polygon) < 1.0E-10) return List.of();
            // A polygon with repeated points is rebuilt below to drop them.
            if (canonical) return polygon;
        }

        List<P> out = new ArrayList<>();
        P previous = polygon.get(polygon.size() - 1);
        double previousSide = (dx * (previous.y - a.y) - dy * (previous.x - a.x)) * sign;
        for (P current : polygon) {
            double currentSide = (dx * (current.y - a.y) - dy * (current.x - a.x)) * sign;
            if ((currentSide >= 0.0) != (previousSide >= 0.0)) {
                // Finds where the side value reaches zero: with previousSide 2 and currentSide -1,
                // t = 2/(2+1) = 2/3 of the way from previous to current.
                double t = previousSide / (previousSide - currentSide);
                out.add(new P(previous.x + (current.x - previous.x) * t, previous.y + (current.y - previous.y) * t));
            }
            if (currentSide >= 0) out.add(current);
            previous = current;
            previousSide = currentSide;
        }
        List<P> clean = new ArrayList<>();
        // Drops consecutive near-duplicates, then a last point that repeats the first, because the
        // loop closes on itself.
        for (P point : out) if (clean.isEmpty() || distance2(point, clean.get(clean.size() - 1)) > 1.0E-18) clean.add(point);
        if (clean.size() > 1 && distance2(clean.get(0), clean.get(clean.size() - 1)) < 1.0E-18) clean.remove(clean.size() - 1);
        return clean.size() < 3 || area(clean) < 1.0E-10 ? List.of() : List.copyOf(clean);
    }

    public static List<P> intersect(List<P> subject, List<P> clip) {
        // Empty as soon as the whole subject lies outside one clip edge.
        for (int i = 0; i < clip.size(); i++) {
            P a = clip.get(i), b = clip.get((i + 1) % clip.size());
            double dx = b.x - a.x, dy = b.y - a.y;
            boolean outside = true;
            for (P point : subject) {
                if (dx * (point.y - a.y) - dy * (point.x - a.x) >= 0.0) { outside = false; break; }
            }
            if (outside) return List.of();
        }

        List<P> out = subject;
        for (int i = 0; i < clip.size() && !out.isEmpty(); i++) {
            out = half(out, clip.get(i), clip.get((i + 1) % clip.size()), true);
        }
        return out;
    }

    /**
     * The pieces never overlap, because each edge peels off what lies right of it and only the
     * left part goes on. The part inside the cutter is dropped, so a subject lying wholly inside
     * gives no pieces.
     */
    public static List<List<P>> subtract(List<P> subject, List<P> cutter) {
        List<List<P>> out = new ArrayList<>();
        List<P> rest = subject;
        for (int i = 0; i < cutter.size() && !rest.isEmpty(); i++) {
            P a = cutter.get(i), b = cutter.get((i + 1) % cutter.size());
            List<P> outside = half(rest, a, b, false);
            if (!outside.isEmpty()) out.add(outside);
            rest = half(rest, a, b, true);
        }
        return out;
    }

    /**
     * Clips over t in [0,1]. position is the start's side of an edge and movement is its change
     * per unit t, so t = -position/movement is where the line crosses that edge. For
     * (-1,0.5)-(2,0.5) against UNIT, the right edge gives exit 2/3 and the left edge gives entry
     * 1/3, yielding (0,0.5)-(1,0.5). A parallel edge rejects the line only when the start lies
     * outside it, and a span under 1e-8 in t returns null.
     */
    public static GlassState.Line clip(GlassState.Line line, List<P> loop) {
        double entry = 0, exit = 1;
        double dx = line.b().x - line.a().x, dy = line.b().y - line.a().y;
        for (int i = 0; i < loop.size(); i++) {
            P a = loop.get(i), b = loop.get((i + 1) % loop.size());
            double ex = b.x - a.x, ey = b.y - a.y;
            double position = ex * (line.a().y - a.y) - ey * (line.a().x - a.x);
            double movement = ex * dy - ey * dx;
            if (Math.abs(movement) < 1.0E-12) {
                if (position < -1.0E-9) return null;
                continue;
            }
            double t = -position / movement;
            if (movement > 0) entry = Math.max(entry, t); else exit = Math.min(exit, t);
            if (exit - entry < 1.0E-8) return null;
        }
        return new GlassState.Line(new P(line.a().x + dx * entry, line.a().y + dy * entry),
                new P(line.a().x + dx * exit, line.a().y + dy * exit), line.strength(entry), line.strength(exit));
    }

    public static double distance2(P a, P b) {
        double x = a.x - b.x, y = a.y - b.y;
        return x * x + y * y;
    }
}
