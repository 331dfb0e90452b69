/*
 * Turns a loss of glass into at most ten shard polygons, ordered largest first, for the shard
 * burst effect. pane handles a flat pane limited to an x-range, and cube handles the face hit by a
 * volume's latest impact; each compares a before state with an after state. Both pass every
 * candidate polygon to add, which splits polygons with too many vertices into triangles. add then
 * calls keep, which drops duplicates and holds the sorted, capped list. select runs any ready
 * collection through the same keep rules.
 */
package dev.pridetec.core;

import dev.pridetec.core.Polygons.P;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ShardBurstGeometry {
    /**
     * Upper bound on shards returned; keep trims the list back to this size after every insertion.
     */
    public static final int MAX_SHARDS = 10;
    /**
     * A Shape accepts 3 to this many vertices; add fans larger polygons into triangles instead of
     * rejecting them.
     */
    public static final int MAX_VERTICES = 64;

    /**
     * One shard outline with the axis it lies across (0 to 2) and a depth in 0..1; the constructor
     * validates, then replaces the polygon with its canonical form.
     */
    public record Shape(List<P> polygon, int axis, double depth) {
        public Shape {
            if (axis < 0 || axis > 2 || !Double.isFinite(depth) || depth < 0 || depth > 1
                    || polygon.size() < 3 || polygon.size() > MAX_VERTICES)
                throw new IllegalArgumentException("Invalid shard shape");
            // Canonical order gives the same vertex list for the same outline whatever its
            // starting vertex or winding, which the duplicate check in keep depends on.
            polygon = canonical(polygon);
            // The area is checked after canonical has clamped the vertices, because clamping can
            // flatten a polygon that was valid before.
            if (Polygons.area(polygon) <= 1.0E-8)
                throw new IllegalArgumentException("Empty shard shape");
        }
    }

    public static List<Shape> pane(
            GlassState before,
            GlassState after,
            int axis,
            double minimum,
            double maximum
    ) {
        // Same instance, or remaining area not lower by more than 1e-10, means nothing broke off,
        // so no shards.
        if (before == after || after.remainingArea() >= before.remainingArea() - 1.0E-10) return List.of();
        var shards = new ArrayList<Shape>();
        // Full-height strip from minimum to maximum in x; only lost glass inside it becomes
        // shards.
        var bounds = List.of(
                new P(minimum, 0), new P(maximum, 0),
                new P(maximum, 1), new P(minimum, 1)
        );
        for (int index = 0; index < after.fragments().size(); index++) {
            if (!after.removed(index)) continue;
            var lost = Polygons.intersect(after.fragments().get(index), bounds);
            if (lost.isEmpty()) continue;
            // The lost piece is cut against each fragment still present before, so glass that had
            // already fallen earlier yields nothing again.
            for (int survivor = 0; survivor < before.fragments().size(); survivor++) {
                if (before.removed(survivor)) continue;
                // Pane shards all sit at depth 0.5.
                add(shards, Polygons.intersect(lost, before.fragments().get(survivor)), axis, 0.5);
            }
        }
        return List.copyOf(shards);
    }

    public static List<Shape> cube(GlassVolume before, GlassVolume after) {
        if (before == after || after.remainingVolume() >= before.remainingVolume() - 1.0E-10)
            return List.of();
        if (after.impacts().isEmpty()) return List.of();
        // Only the most recent impact is turned into shards, even if the volume holds several.
        var impact = after.impacts().getLast();
        var fracture = impact.fracture();
        var face = impact.face();
        var shards = new ArrayList<Shape>();
        for (int index = 0; index < fracture.fragments().size(); index++) {
            if (!fracture.removed(index)) continue;
            // Each removed fracture fragment is clipped against the before volume on the struck
            // face, and every resulting polygon takes that face's axis and depth.
            for (var polygon : before.clipFace(face, fracture.fragments().get(index)))
                add(shards, polygon, face.axis, face.depth);
        }
        return List.copyOf(shards);
    }

    /**
     * Re-applies deduplication, ordering and the cap; for example 15 distinct shapes come back as
     * the 10 largest.
     */
    public static List<Shape> select(Collection<Shape> ready) {
        var shards = new ArrayList<Shape>();
        for (var shard : ready) keep(shards, shard);
        return List.copyOf(shards);
    }

    /**
     * Polygons at or below 1e-8 area are dropped. A 70-vertex polygon becomes 68 triangles, each
     * passed back through add, so tiny triangles are also dropped and the cap still holds.
     */
    private static void add(List<Shape> shards, List<P> polygon, int axis, double depth) {
        if (Polygons.area(polygon) <= 1.0E-8) return;
        if (polygon.size() <= MAX_VERTICES) keep(shards, new Shape(polygon, axis, depth));
        // Too many vertices: split into a triangle fan around the first vertex
        else for (int index = 1; index < polygon.size() - 1; index++)
            add(shards, List.of(polygon.get(0), polygon.get(index), polygon.get(index + 1)), axis, depth);
    }

    // Keeps the list sorted largest first and capped at MAX_SHARDS
    private static void keep(List<Shape> shards, Shape candidate) {
        if (shards.contains(candidate)) return;
        // The list is always kept in compare order, so binary search finds the insertion point; a
        // non-negative result means an equal-ranking entry and the candidate goes beside it.
        int index = Collections.binarySearch(shards, candidate, ShardBurstGeometry::compare);
        shards.add(index < 0 ? -index - 1 : index, candidate);
        // After reaching 11 entries, removing index 10 discards the smallest.
        if (shards.size() > MAX_SHARDS) shards.remove(MAX_SHARDS);
    }

    /**
     * Total order: larger area first (right is compared before left), then axis, depth, vertex
     * count, and finally each vertex's x then y. For areas 0.2 and 0.1, the 0.2 shape sorts first.
     */
    private static int compare(Shape left, Shape right) {
        int order = Double.compare(Polygons.area(right.polygon), Polygons.area(left.polygon));
        if (order != 0) return order;
        order = Integer.compare(left.axis, right.axis);
        if (order != 0) return order;
        order = Double.compare(left.depth, right.depth);
        if (order != 0) return order;
        order = Integer.compare(left.polygon.size(), right.polygon.size());
        if (order != 0) return order;
        for (int index = 0; index < left.polygon.size(); index++) {
            order = Double.compare(left.polygon.get(index).x(), right.polygon.get(index).x());
            if (order != 0) return order;
            order = Double.compare(left.polygon.get(index).y(), right.polygon.get(index).y());
            if (order != 0) return order;
        }
        return 0;
    }

    // Clamps to the unit square, orients counter-clockwise and starts at the lowest-x, lowest-y vertex
    private static List<P> canonical(List<P> points) {
        var result = new ArrayList<P>();
        for (var point : points) {
            // Vertices up to 1e-8 outside the unit square are tolerated and clamped into it.
            // Anything further out, or non-finite, is rejected.
            if (!Double.isFinite(point.x()) || !Double.isFinite(point.y())
                    || point.x() < -1.0E-8 || point.x() > 1.00000001
                    || point.y() < -1.0E-8 || point.y() > 1.00000001)
                throw new IllegalArgumentException("Invalid shard vertex");
            result.add(new P(Math.max(0, Math.min(1, point.x())), Math.max(0, Math.min(1, point.y()))));
        }
        // Adds the cross of each vertex with the next, wrapping from the last vertex to the first;
        // a negative sum reverses the vertex order.
        double area = 0;
        for (int index = 0; index < result.size(); index++)
            area += result.get(index).cross(result.get((index + 1) % result.size()));
        if (area < 0) java.util.Collections.reverse(result);
        // Chooses the vertex with the lowest x, using lowest y to break ties. Rotating by minus
        // its index brings it to the front, e.g. index 2 of four gives v2, v3, v0, v1.
        int start = 0;
        for (int index = 1; index < result.size(); index++) {
            if (result.get(index).x() < result.get(start).x()
                    || (result.get(index).x() == result.get(start).x()
                    && result.get(index).y() < result.get(start).y())) start = index;
        }
        java.util.Collections.rotate(result, -start);
        return List.copyOf(result);
    }

    private ShardBurstGeometry() {}
}
