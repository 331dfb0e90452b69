/*
 * Builds a deterministic crack pattern for one impact on the unit square. A Random seeded from the
 * geometry hit scatters points around the strike and across the square, and the points are
 * Delaunay-triangulated by inserting them one at a time, starting from two triangles over the
 * first four points. The triangles become `cells`, and their edges become faded crack `lines`
 * measured from the stress hit. `partition` clips a polygon against every cell, and `knocksOut`
 * decides whether a piece falls out.
 */
package dev.pridetec.core;

import dev.pridetec.core.GlassState.Hit;
import dev.pridetec.core.GlassState.Line;
import dev.pridetec.core.Polygons.P;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Deterministic stress network for one impact. */
final class FracturePattern {
    final List<List<P>> cells;
    final List<Line> lines;
    private final Hit hit;

    /**
     * Stores the smaller index first, so the same undirected edge reached from either neighbouring
     * triangle is equal as a map or set key.
     */
    private record Edge(int a, int b) {
        static Edge of(int first, int second) {
            return new Edge(Math.min(first, second), Math.max(first, second));
        }
    }

    private record Triangle(int a, int b, int c) {}

    FracturePattern(Hit hit) {
        this(hit, hit);
    }

    /**
     * The geometry hit seeds the Random and places the point cluster, while the stored stress hit
     * drives every distance, energy and knock-out test. Each draw shifts all later random values,
     * so the order of draws must stay fixed to keep the pattern repeatable.
     */
    FracturePattern(Hit geometryHit, Hit stressHit) {
        this.hit = stressHit;
        var random = new Random(geometryHit.seed());
        var points = new ArrayList<>(Polygons.UNIT);
        var strike = new P(geometryHit.u(), geometryHit.v());
        add(points, strike);
        // Twelve points land 0.022 to 0.122 from the strike, clamped into [0,1]. `add` drops any
        // point within about 0.0089 of an existing one, so fewer may be kept.
        for (var i = 0; i < 12; i++) {
            var angle = random.nextDouble() * Math.PI * 2;
            var distance = 0.022 + random.nextDouble() * 0.100;
            add(points, new P(
                Math.max(0, Math.min(1, strike.x() + Math.cos(angle) * distance)),
                Math.max(0, Math.min(1, strike.y() + Math.sin(angle) * distance))
            ));
        }
        for (var i = 0; i < 220; i++) add(points, new P(random.nextDouble(), random.nextDouble()));

        var triangles = new ArrayList<>(List.of(new Triangle(0, 1, 2), new Triangle(0, 2, 3)));
        // Indices 0 to 3 already form the two starting triangles. Each later point removes every
        // triangle whose circumcircle holds it, and the hole is refilled with new triangles.
        for (var center = 4; center < points.size(); center++) {
            var point = points.get(center);
            var cavity = new LinkedHashMap<Edge, Integer>();
            for (var iterator = triangles.iterator(); iterator.hasNext();) {
                var triangle = iterator.next();
                if (inCircle(points.get(triangle.a()), points.get(triangle.b()),
                             points.get(triangle.c()), point)) {
                    for (var edge : List.of(
                        Edge.of(triangle.a(), triangle.b()),
                        Edge.of(triangle.b(), triangle.c()),
                        Edge.of(triangle.c(), triangle.a())
                    )) cavity.merge(edge, 1, Integer::sum);
                    iterator.remove();
                }
            }
            // Edges shared by two removed triangles count 2 and are interior, so only the cavity's
            // outer boundary is kept. The cross sign orders each new triangle counterclockwise,
            // which `inCircle` relies on, and a point collinear with an edge adds nothing.
            for (var entry : cavity.entrySet()) {
                if (entry.getValue() != 1) continue;
                var edge = entry.getKey();
                var cross = points.get(edge.b()).sub(points.get(edge.a()))
                    .cross(point.sub(points.get(edge.a())));
                if (Math.abs(cross) > 1e-12) {
                    triangles.add(cross > 0 ? new Triangle(edge.a(), edge.b(), center)
                                            : new Triangle(edge.b(), edge.a(), center));
                }
            }
        }

        var convex = new ArrayList<List<P>>();
        var edges = new LinkedHashSet<Edge>();
        for (var triangle : triangles) {
            convex.add(List.of(points.get(triangle.a()), points.get(triangle.b()), points.get(triangle.c())));
            edges.add(Edge.of(triangle.a(), triangle.b()));
            edges.add(Edge.of(triangle.b(), triangle.c()));
            edges.add(Edge.of(triangle.c(), triangle.a()));
        }
        cells = List.copyOf(convex);

        // For each endpoint, keeps the edge whose other end lies closest to the impact, so the
        // union forms a tree of steps leading inward. On a distance tie, `b` counts as nearer.
        var parents = new HashMap<Integer, Edge>();
        for (var edge : edges) {
            var nearer = distance(points.get(edge.a())) < distance(points.get(edge.b())) ? edge.a() : edge.b();
            var farther = nearer == edge.a() ? edge.b() : edge.a();
            var previous = parents.get(farther);
            if (previous == null || distance(points.get(nearer))
                    < Math.min(distance(points.get(previous.a())), distance(points.get(previous.b())))) {
                parents.put(farther, edge);
            }
        }
        var trunk = new HashSet<>(parents.values());
        var strand = new ArrayList<Line>();
        // Energy 4 gives 0.25 + 0.3 = 0.55. The reach stops growing at 1.15 once energy reaches
        // 12.
        var propagation = Math.min(1.15, 0.25 + hit.energy() * 0.075);
        for (var edge : edges) {
            var start = points.get(edge.a());
            var end = points.get(edge.b());
            var startDistance = distance(start);
            var endDistance = distance(end);
            if (startDistance > endDistance) {
                var point = start; start = end; end = point;
                var length = startDistance; startDistance = endDistance; endDistance = length;
            }
            // Each edge gets its own reach of 0.65 to 1.2 times the propagation, and it is dropped
            // if its nearer end lies beyond that reach.
            var reach = propagation * (0.65 + random.nextDouble() * 0.55);
            if (startDistance > reach) continue;
            var primary = trunk.contains(edge);
            // Non-trunk edges survive with chance 0.08 below energy 3, otherwise 0.82. This draw
            // happens only for those edges.
            if (!primary && random.nextDouble() > (hit.energy() < 3.0 ? 0.08 : 0.82)) continue;
            var brightness = 0.65 + random.nextDouble() * 0.35;
            // Alpha falls linearly with distance over the reach, down to a floor of 0.08 at the
            // start and 0.045 at the end. Non-trunk edges are then scaled by 0.48.
            var startAlpha = brightness * Math.max(0.08, 1.0 - startDistance / reach);
            var endAlpha = brightness * Math.max(0.045, 1.0 - endDistance / reach);
            var strength = primary ? 1.0 : 0.48;
            strand.add(new Line(start, end, startAlpha * strength, endAlpha * strength));
        }
        lines = List.copyOf(strand);
    }

    private double distance(P point) {
        return Math.sqrt(Polygons.distance2(point, new P(hit.u(), hit.v())));
    }

    private static void add(List<P> points, P point) {
        for (var old : points) if (Polygons.distance2(point, old) < 8.0e-5) return;
        points.add(point);
    }

    /**
     * Moves d to the origin and takes the in-circle determinant, which is positive when d lies
     * inside the circumcircle of a counterclockwise abc. The epsilon treats points on the circle
     * as outside.
     */
    private static boolean inCircle(P a, P b, P c, P d) {
        a = a.sub(d); b = b.sub(d); c = c.sub(d);
        var determinant =
            (a.x() * a.x() + a.y() * a.y()) * b.cross(c)
          - (b.x() * b.x() + b.y() * b.y()) * a.cross(c)
          + (c.x() * c.x() + c.y() * c.y()) * a.cross(b);
        return determinant > 1e-12;
    }

    /**
     * Returns one clipped piece per overlapping cell, in cell order, and skips empty
     * intersections.
     */
    List<List<P>> partition(List<P> polygon) {
        var result = new ArrayList<List<P>>();
        for (var cell : cells) {
            var chunk = Polygons.intersect(polygon, cell);
            if (!chunk.isEmpty()) result.add(chunk);
        }
        return result;
    }

    /**
     * Pieces containing the impact always fall out. Otherwise the centre distance is compared
     * against a radius bent by two sine waves. At energy 5 the radius is 0.045 + 1.5 × 0.082 =
     * 0.168, so the jagged bound spans roughly 0.09 to 0.26.
     */
    boolean knocksOut(List<P> polygon) {
        if (hit.energy() < 3.5) return false;
        var impact = new P(hit.u(), hit.v());
        var center = Polygons.centre(polygon);
        if (Polygons.contains(polygon, impact)) return true;
        var angle = Math.atan2(center.y() - impact.y(), center.x() - impact.x());
        var phase = (hit.seed() & 0xffffL) * 0.001;
        var radius = Math.min(0.65, 0.045 + Math.max(0, hit.energy() - 3.5) * 0.082);
        var jagged = radius * (
            1.0 + 0.30 * Math.sin(angle * 3.0 + phase)
                + 0.24 * Math.sin(angle * 7.0 - phase * 1.3)
        );
        var distance = Math.sqrt(Polygons.distance2(center, impact));
        // Mixing the centre's bits into the seed gives each piece its own fixed 10% chipping draw.
        var seed = hit.seed()
            ^ Double.doubleToLongBits(center.x())
            ^ Long.rotateLeft(Double.doubleToLongBits(center.y()), 23);
        var chipping = hit.energy() >= 5.0
            && distance < radius * 1.6
            && new Random(seed).nextDouble() < 0.10;
        return distance < jagged || chipping;
    }
}
