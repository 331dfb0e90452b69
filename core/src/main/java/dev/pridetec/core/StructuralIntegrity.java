/*
 * Measures the glass left in a pane and finds cells that have lost support. material adds up the
 * area of fragments not removed that lies inside a vertical strip. unsupported runs a
 * breadth-first flood that starts from cells touching any frame edge and spreads through cells
 * that ImpactPattern.touch reports as adjacent. Cells the flood never reaches are reported
 * together with removed cells. FRAME provides the default supports: the four edges of the unit
 * square.
 */
package dev.pridetec.core;

import dev.pridetec.core.GlassState.Line;
import dev.pridetec.core.Polygons.P;

import java.util.BitSet;
import java.util.List;

public final class StructuralIntegrity {
    /**
     * Left, right, bottom and top edges of the unit square.
     */
    public static final List<Line> FRAME = List.of(
            new Line(new P(0, 0), new P(0, 1)),
            new Line(new P(1, 0), new P(1, 1)),
            new Line(new P(0, 0), new P(1, 0)),
            new Line(new P(0, 1), new P(1, 1))
    );

    /**
     * The strip runs from start to end in x over the full height. For example, if intact fragments
     * cover the unit square, 0 to 0.5 yields 0.5.
     */
    public static double material(GlassState glass, double start, double end) {
        var bounds = List.of(
                new P(start, 0), new P(end, 0),
                new P(end, 1), new P(start, 1)
        );
        double result = 0;
        for (int index = 0; index < glass.fragments().size(); index++) {
            if (!glass.removed(index)) result += Polygons.area(
                    Polygons.intersect(glass.fragments().get(index), bounds));
        }
        return result;
    }

    // Floods outward from cells touching a support; cells never reached, plus removed ones, are unsupported
    public static BitSet unsupported(
            List<List<P>> cells,
            BitSet removed,
            List<Line> frame
    ) {
        var supported = new BitSet(cells.size());
        // The array needs only one slot per cell, because a cell is marked supported before it is
        // queued and so is never queued twice.
        var queue = new int[cells.size()];
        int head = 0;
        int tail = 0;
        for (int index = 0; index < cells.size(); index++) {
            if (!removed.get(index) && anchored(cells.get(index), frame)) {
                supported.set(index);
                queue[tail++] = index;
            }
        }
        while (head < tail) {
            int current = queue[head++];
            // Every dequeued cell is tested against all other cells, so the cost grows with the
            // square of the cell count.
            for (int other = 0; other < cells.size(); other++) {
                if (removed.get(other) || supported.get(other)
                        || !ImpactPattern.touch(cells.get(current), cells.get(other))) continue;
                supported.set(other);
                queue[tail++] = other;
            }
        }
        // After the flip the set holds every cell that was never reached, and the or adds the
        // removed cells.
        supported.flip(0, cells.size());
        supported.or(removed);
        return supported;
    }

    private static boolean anchored(List<P> cell, List<Line> frame) {
        // A cell is anchored when clipping any frame edge against it returns a non-null result.
        for (var edge : frame) if (Polygons.clip(edge, cell) != null) return true;
        return false;
    }

    private StructuralIntegrity() {}
}
