// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes (SRG names): empty, full, box and union.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.TreeSet;

import net.minecraft.core.Direction;

public final class Shapes {
    private static final VoxelShape EMPTY = new ArrayVoxelShape(new BitSetDiscreteVoxelShape(0, 0, 0), list(0), list(0), list(0));
    private static final VoxelShape BLOCK = m_83048_(0, 0, 0, 1, 1, 1);

    public static VoxelShape m_83040_() { return EMPTY; }
    public static VoxelShape m_83144_() { return BLOCK; }

    public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Inverted bounds give the empty shape here; the game's box throws when a minimum is above
        // its maximum and gives empty only for a flat box.
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) return EMPTY;
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(1, 1, 1);
        cells.m_142703_(0, 0, 0);
        return new ArrayVoxelShape(cells, list(x0, x1), list(y0, y1), list(z0, z1));
    }

    /** or: the union, on the merged coordinates; a cell is filled where its centre is in either shape. */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        if (a.m_83281_()) return b;
        if (b.m_83281_()) return a;
        DoubleList[] c = new DoubleList[3];
        for (Direction.Axis axis : Direction.Axis.values()) {
            TreeSet<Double> merged = new TreeSet<>();
            for (double v : a.m_7700_(axis)) merged.add(v);
            for (double v : b.m_7700_(axis)) merged.add(v);
            c[axis.ordinal()] = new DoubleArrayList(merged);
        }
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(c[0].size() - 1, c[1].size() - 1, c[2].size() - 1);
        for (int x = 0; x + 1 < c[0].size(); x++) for (int y = 0; y + 1 < c[1].size(); y++) for (int z = 0; z + 1 < c[2].size(); z++) {
            double cx = (c[0].getDouble(x) + c[0].getDouble(x + 1)) / 2, cy = (c[1].getDouble(y) + c[1].getDouble(y + 1)) / 2, cz = (c[2].getDouble(z) + c[2].getDouble(z + 1)) / 2;
            if (a.contains(cx, cy, cz) || b.contains(cx, cy, cz)) cells.m_142703_(x, y, z);
        }
        return new ArrayVoxelShape(cells, c[0], c[1], c[2]);
    }

    private static DoubleList list(double... values) { return DoubleArrayList.wrap(values); }
    private Shapes() {}
}
