/*
 * Builds a 16x16x16 voxel collision shape by filling boxes given in block-relative 0 to 1
 * coordinates; fill snaps each box to sixteenth-of-a-block cells, and getCoords reports matching
 * boundaries on every axis.
 */
package dev.pridetec.neoforge;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

final class GlassCollisionShape extends VoxelShape {
    /**
     * Seventeen boundaries in 1/16 steps, one more than the 16 cells per axis.
     */
    private static final DoubleList COORDS = DoubleLists.unmodifiable(DoubleArrayList.wrap(new double[] {
            0.0, 0.0625, 0.125, 0.1875, 0.25, 0.3125, 0.375, 0.4375,
            0.5, 0.5625, 0.625, 0.6875, 0.75, 0.8125, 0.875, 0.9375, 1.0
    }));

    GlassCollisionShape() {
        super(new BitSetDiscreteVoxelShape(16, 16, 16));
    }

    /**
     * Example: minX 0.125 and maxX 0.5 fill x cells 2 to 7; a box whose max does not exceed its
     * min fills nothing.
     */
    void fill(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int x0 = low(minX), y0 = low(minY), z0 = low(minZ);
        int x1 = high(maxX), y1 = high(maxY), z1 = high(maxZ);
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++) shape.fill(x, y, z);
    }

    private static int low(double value) {
        // The epsilon keeps values just under a whole sixteenth from losing a cell; results are
        // clamped to 0..16.
        return Math.max(0, Math.min(16, (int) Math.floor(value * 16 + 1.0e-8)));
    }

    private static int high(double value) {
        return Math.max(0, Math.min(16, (int) Math.ceil(value * 16 - 1.0e-8)));
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) {
        return COORDS;
    }
}
