/*
 * Projects the retained glass fragments onto a 16x16 grid of cells and merges the occupied cells
 * into axis-aligned boxes in unit coordinates, where each cell is 1/16 wide. boxes first samples
 * every cell through occupied, then scans the grid row by row, growing rectangles greedily from
 * each occupied cell it finds.
 */
package dev.pridetec.core;

import java.util.ArrayList;
import java.util.List;

/** Conservative 16x16 collision projection of the polygon state. */
public final class CollisionGrid {
    public record Box(double minX, double minY, double maxX, double maxY) {}
    private CollisionGrid() {}

    /** Greedily rectangularises occupied cells. Never includes an unoccupied cell. */
    public static List<Box> boxes(GlassState state) {
        boolean[][] filled = new boolean[16][16];
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) filled[y][x] = occupied(state, x, y);
        var out = new ArrayList<Box>();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) if (filled[y][x]) {
            // The box first grows to the right along row y; for example, filled cells at x 3 to 5
            // in row 0 give a width of 3.
            int width = 1; while (x + width < 16 && filled[y][x + width]) width++;
            int height = 1; expansion:
            while (y + height < 16) {
                // A lower row extends the box only if every column within the current width is
                // filled there, so the first gap stops the growth.
                for (int column = 0; column < width; column++) if (!filled[y + height][x + column]) break expansion;
                height++;
            }
            // Covered cells are cleared so that later scans cannot start another box inside this
            // one, which keeps the boxes from overlapping.
            for (int row = 0; row < height; row++)
                for (int column = 0; column < width; column++) filled[y + row][x + column] = false;
            // For x=3, width=3, y=0 and height=2, the box is (0.1875, 0, 0.375, 0.125).
            out.add(new Box(x / 16.0, y / 16.0, (x + width) / 16.0, (y + height) / 16.0));
        }
        return List.copyOf(out);
    }

    public static boolean occupied(GlassState state, int x, int y) {
        var cell = List.of(new Polygons.P(x / 16.0, y / 16.0), new Polygons.P((x + 1) / 16.0, y / 16.0),
                new Polygons.P((x + 1) / 16.0, (y + 1) / 16.0), new Polygons.P(x / 16.0, (y + 1) / 16.0));
        // Removed fragments are skipped, so only retained glass marks a cell as occupied.
        for (int index = 0; index < state.fragments().size(); index++) if (!state.removed(index))
            if (!Polygons.intersect(state.fragments().get(index), cell).isEmpty()) return true;
        return false;
    }
}
