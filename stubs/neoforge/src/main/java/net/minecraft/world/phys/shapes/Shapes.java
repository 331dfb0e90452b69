// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.Shapes (Mojang names).
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new ArrayVoxelShape(new BitSetDiscreteVoxelShape(0, 0, 0),
            DoubleArrayList.wrap(new double[] {0}), DoubleArrayList.wrap(new double[] {0}), DoubleArrayList.wrap(new double[] {0}));
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB b) { return box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // An inverted box gives the empty shape in this stub, unlike Minecraft's Shapes.box, which
        // throws IllegalArgumentException when a minimum is greater than its maximum.
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) return EMPTY;
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(1, 1, 1);
        cells.fill(0, 0, 0);
        return new ArrayVoxelShape(cells, DoubleArrayList.wrap(new double[] {x0, x1}), DoubleArrayList.wrap(new double[] {y0, y1}), DoubleArrayList.wrap(new double[] {z0, z1}));
    }

    /** Union of boxes on the grid of all their boundaries. */
    public static VoxelShape or(AABB... boxes) {
        if (boxes.length == 0) return EMPTY;
        DoubleList xs = grid(boxes, 0), ys = grid(boxes, 1), zs = grid(boxes, 2);
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(xs.size() - 1, ys.size() - 1, zs.size() - 1);
        for (AABB b : boxes)
            for (int x = xs.indexOf(b.minX); x < xs.indexOf(b.maxX); x++)
                for (int y = ys.indexOf(b.minY); y < ys.indexOf(b.maxY); y++)
                    for (int z = zs.indexOf(b.minZ); z < zs.indexOf(b.maxZ); z++) cells.fill(x, y, z);
        return new ArrayVoxelShape(cells, xs, ys, zs);
    }

    private static DoubleList grid(AABB[] boxes, int axis) {
        TreeSet<Double> values = new TreeSet<>();
        for (AABB b : boxes) {
            values.add(axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ);
            values.add(axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ);
        }
        return new DoubleArrayList(values);
    }

    private Shapes() {}
}
