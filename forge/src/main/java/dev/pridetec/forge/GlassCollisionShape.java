/*
 * Builds collision shapes on a 16×16×16 cell grid, where each fill call marks the cells covered by
 * one box, and every axis reports the same 17 evenly spaced boundaries from 0 to 1.
 */
package dev.pridetec.forge;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Voxel shape on a fixed 16-cell grid per axis, filled box by box. */
final class GlassCollisionShape extends VoxelShape {
    private static final DoubleList COORDS;

    static {
        double[] values = new double[17];
        for (int i = 0; i < values.length; i++) values[i] = i / 16.0;
        COORDS = DoubleLists.unmodifiable(DoubleArrayList.wrap(values));
    }

    GlassCollisionShape() {
        super(new BitSetDiscreteVoxelShape(16, 16, 16));
    }

    /**
     * Converts fractional block bounds into half-open cell ranges clamped to 0–16; fill(0, 0,
     * 0.4375, 1, 1, 0.5625) sets z cells 7 and 8 across every x and y.
     */
    void fill(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int x0 = low(minX), y0 = low(minY), z0 = low(minZ);
        int x1 = high(maxX), y1 = high(maxY), z1 = high(maxZ);
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++) f_83211_.m_142703_(x, y, z);
    }

    /** Conservative 1e-8 edge snap avoids floating-point decimal overcoverage. */
    private static int low(double value) {
        return Math.max(0, Math.min(16, (int) Math.floor(value * 16.0 + 1.0e-8)));
    }

    private static int high(double value) {
        return Math.max(0, Math.min(16, (int) Math.ceil(value * 16.0 - 1.0e-8)));
    }

    @Override
    public DoubleList m_7700_(Direction.Axis axis) {
        return COORDS;
    }
}
