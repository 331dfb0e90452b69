/*
 * Finds the parts of each retained fragment's edges that lie inside the unit square and that no
 * other retained fragment shares, and returns them as line segments. The state overload drops
 * removed fragments and passes the rest to the list overload. For each edge, the list overload
 * gathers the parameter ranges where collinear sides of other fragments overlap that edge. It then
 * emits the uncovered gaps between those ranges.
 */
package dev.pridetec.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Interior edge segments of retained fragments that no other retained fragment covers. */
public final class FractureEdges {
    private FractureEdges() {}

    public static List<GlassState.Line> rims(GlassState state) {
        var retained = new ArrayList<List<Polygons.P>>();
        for (int index = 0; index < state.fragments().size(); index++) if (!state.removed(index))
            retained.add(state.fragments().get(index));
        return rims(retained);
    }

    public static List<GlassState.Line> rims(List<List<Polygons.P>> retained) {
        final double quantum = 1e-9;
        var drawn = new ArrayList<GlassState.Line>();
        for (int owner = 0; owner < retained.size(); owner++) {
            var cell = retained.get(owner);
            for (int edge = 0; edge < cell.size(); edge++) {
                var start = cell.get(edge); var end = cell.get((edge + 1) % cell.size());
                var direction = end.sub(start); var midpoint = start.add(end).mul(.5);
                // An edge is skipped when its midpoint lies within 1e-9 of the 0..1 border or
                // outside it.
                if (midpoint.x() < quantum || midpoint.x() > 1 - quantum
                        || midpoint.y() < quantum || midpoint.y() > 1 - quantum) continue;
                // The squared length turns each projection below into an edge parameter, where 0
                // is the start and 1 is the end.
                double denominator = direction.x() * direction.x() + direction.y() * direction.y();
                var facing = new ArrayList<double[]>();
                for (int other = 0; other < retained.size(); other++) if (owner != other) {
                    var neighbor = retained.get(other);
                    for (int side = 0; side < neighbor.size(); side++) {
                        var a = neighbor.get(side); var b = neighbor.get((side + 1) % neighbor.size());
                        double ax = a.x() - start.x(), ay = a.y() - start.y();
                        double bx = b.x() - start.x(), by = b.y() - start.y();
                        // A neighbour side can cover this edge only if both of its endpoints lie
                        // on the edge's line, meaning the cross product is within the quantum.
                        if (Math.abs(direction.x() * ay - direction.y() * ax) > quantum
                                || Math.abs(direction.x() * by - direction.y() * bx) > quantum) continue;
                        // For the edge (0.2,0.5) to (0.6,0.5) and the side (0.4,0.5) to (0.8,0.5),
                        // the projections are 0.5 and 1.5, which are clamped to the range [0.5,
                        // 1].
                        double left = (ax * direction.x() + ay * direction.y()) / denominator;
                        double right = (bx * direction.x() + by * direction.y()) / denominator;
                        double low = Math.max(0, Math.min(left, right)), high = Math.min(1, Math.max(left, right));
                        if (high > low + 1e-8) facing.add(new double[]{low, high});
                    }
                }
                // Sorting the ranges by their start lets one sweep merge overlapping ranges, and
                // cursor records how far along the edge the coverage reaches.
                facing.sort(java.util.Comparator.comparingDouble(interval -> interval[0]));
                double cursor = 0;
                for (var interval : facing) {
                    if (interval[0] > cursor + 1e-8)
                        drawn.add(new GlassState.Line(start.add(direction.mul(cursor)), start.add(direction.mul(interval[0]))));
                    cursor = Math.max(cursor, interval[1]);
                }
                // Whatever remains after the last covered point is drawn. In the example, the
                // cursor reaches 1, so only (0.2,0.5) to (0.4,0.5) is emitted, from the gap before
                // the range.
                if (cursor < 0.99999999) drawn.add(new GlassState.Line(start.add(direction.mul(cursor)), end));
            }
        }
        return List.copyOf(drawn);
    }
}
