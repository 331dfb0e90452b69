/*
 * Clips 3D polygons, given as arrays whose first three entries are x, y and z, against planes to
 * turn 2D crack cells into pane mesh pieces. pane extrudes each X cell with its u along x and v
 * along y, trims it to a z slab from 7/16 to 9/16, and tags it 2. Each Z cell puts u along z and v
 * along y, is trimmed to the same x slab and tagged 0, and then loses whatever the X prisms
 * already cover. half is the single clip step that prism, bounded and subtract all use, and area
 * measures the result.
 */
package dev.pridetec.core;

import java.util.ArrayList;
import java.util.List;

public final class MeshClipper {
    /**
     * axis is 2 for pieces trimmed in z and 0 for pieces trimmed in x.
     */
    public record PanePiece(List<double[]> vertices, int axis) {}

    public static List<PanePiece> pane(List<double[]> rectangle, List<List<Polygons.P>> xCells, List<List<Polygons.P>> zCells) {
        List<PanePiece> pieces = new ArrayList<>();
        for (var xCell : xCells) {
            var piece = bounded(rectangle, xCell, 2);
            // The 1e-10 threshold drops empty clips and slivers; area returns 0 for an empty list.
            if (area(piece) > 1.0e-10) pieces.add(new PanePiece(piece, 2));
        }
        // Z pieces keep only what no X piece already covers
        for (var zCell : zCells) {
            // Each X prism is subtracted in turn, so pieces split by one X cell are split further
            // by the next.
            List<List<double[]>> zOnly = new ArrayList<>(List.of(bounded(rectangle, zCell, 0)));
            for (var xCell : xCells) {
                List<List<double[]>> split = new ArrayList<>();
                for (var piece : zOnly) split.addAll(subtract(piece, xCell, 2));
                zOnly = split;
            }
            for (var piece : zOnly) if (area(piece) > 1.0e-10) pieces.add(new PanePiece(piece, 0));
        }
        return pieces;
    }

    private static List<double[]> bounded(List<double[]> rectangle, List<Polygons.P> cell, int axis) {
        var piece = prism(rectangle, cell, axis);
        // The two half-spaces keep 7/16 ≤ coordinate ≤ 9/16, a slab 1/8 thick centred on 1/2.
        return axis == 0 ? half(half(piece, 1, 0, 0, -7.0 / 16), -1, 0, 0, 9.0 / 16)
                : half(half(piece, 0, 0, 1, -7.0 / 16), 0, 0, -1, 9.0 / 16);
    }

    /**
     * Returns the parts of the polygon outside the slab-bounded prism of cell. The part inside
     * every plane is dropped.
     */
    private static List<List<double[]>> subtract(List<double[]> rectangle, List<Polygons.P> cell, int axis) {
        List<double[]> cutters = new ArrayList<>();
        for (int i = 0; i < cell.size(); i++) {
            var a = cell.get(i);
            var b = cell.get((i + 1) % cell.size());
            // These coefficients match the edge planes in prism, so the side treated as inside
            // here is the side prism keeps.
            double nx = a.y() - b.y();
            double ny = b.x() - a.x();
            double c = -nx * a.x() - ny * a.y();
            cutters.add(axis == 0 ? new double[]{0, ny, nx, c} : new double[]{nx, ny, 0, c});
        }
        // These two slab planes match the ones in bounded, so subtract removes exactly the volume
        // bounded produced.
        cutters.add(axis == 0 ? new double[]{1, 0, 0, -7.0 / 16} : new double[]{0, 0, 1, -7.0 / 16});
        cutters.add(axis == 0 ? new double[]{-1, 0, 0, 9.0 / 16} : new double[]{0, 0, -1, 9.0 / 16});

        // Peel off the part outside each plane; what stays inside all planes is discarded
        List<List<double[]>> leftovers = new ArrayList<>();
        var remaining = rectangle;
        for (var plane : cutters) {
            boolean outside = false;
            // A plane splits something off only when a vertex lies more than 1e-9 outside it;
            // otherwise nothing is peeled for that plane.
            for (var point : remaining) if (plane[0] * point[0] + plane[1] * point[1] + plane[2] * point[2] + plane[3] < -1.0e-9) { outside = true; break; }
            if (outside) {
                // The negated plane keeps the outside part. Later planes cut only the inside
                // remainder, so the leftovers never overlap each other.
                var leftover = half(remaining, -plane[0], -plane[1], -plane[2], -plane[3]);
                if (area(leftover) > 1.0e-10) leftovers.add(leftover);
            }
            remaining = half(remaining, plane[0], plane[1], plane[2], plane[3]);
            if (remaining.isEmpty()) break;
        }
        return leftovers;
    }

    public static double area(List<double[]> vertices) {
        if (vertices.size() < 3) return 0;
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < vertices.size(); i++) {
            var a = vertices.get(i);
            var b = vertices.get((i + 1) % vertices.size());
            x += a[1] * b[2] - a[2] * b[1];
            y += a[2] * b[0] - a[0] * b[2];
            z += a[0] * b[1] - a[1] * b[0];
        }
        // Half the length of the summed cross products is the area of a planar polygon in either
        // winding. A unit square in the x-y plane sums to z = 2 and gives area 1.
        return Math.sqrt(x * x + y * y + z * z) * .5;
    }

    // Keeps the part of the polygon where nx*x + ny*y + nz*z + c >= 0
    public static List<double[]> half(List<double[]> vertices, double nx, double ny, double nz, double c) {
        // Each edge is walked from previous to current. The -1e-10 tolerance counts points on the
        // plane as kept.
        if (vertices.isEmpty()) return List.of();
        List<double[]> output = new ArrayList<>();
        var previous = vertices.get(vertices.size() - 1);
        double previousDistance = nx * previous[0] + ny * previous[1] + nz * previous[2] + c;
        for (var current : vertices) {
            double distance = nx * current[0] + ny * current[1] + nz * current[2] + c;
            if (distance >= -1.0e-10 != previousDistance >= -1.0e-10) {
                // This is the fraction along the edge where the distance reaches zero: a previous
                // distance of 1 and a current distance of -3 give .25. The sign test ensures the
                // denominator is positive.
                double fraction = previousDistance / (previousDistance - distance);
                // The new point interpolates every array component, not just the first three.
                double[] point = new double[current.length];
                for (int i = 0; i < point.length; i++) point[i] = previous[i] + (current[i] - previous[i]) * fraction;
                output.add(point);
            }
            if (distance >= -1.0e-10) output.add(current);
            previous = current;
            previousDistance = distance;
        }
        // Fewer than three output points means nothing usable is left, so the empty list is
        // returned.
        return output.size() < 3 ? List.of() : output;
    }

    public static List<double[]> prism(List<double[]> rectangle, List<Polygons.P> cell, int axis) {
        var piece = rectangle;
        // Clipping stops early once the piece is empty.
        for (int i = 0; i < cell.size() && !piece.isEmpty(); i++) {
            var a = cell.get(i);
            var b = cell.get((i + 1) % cell.size());
            double nx = -(b.y() - a.y());
            double ny = b.x() - a.x();
            double c = -nx * a.x() - ny * a.y();
            // axis 0 maps u to z and v to y, axis 1 maps u to x and v to z, and axis 2 maps u to x
            // and v to y.
            piece = axis == 0 ? half(piece, 0, ny, nx, c) : axis == 1 ? half(piece, nx, 0, ny, c) : half(piece, nx, ny, 0, c);
        }
        return piece;
    }

    private MeshClipper() {}
}
