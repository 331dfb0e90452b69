// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.ArrayVoxelShape: cells with explicit coordinates.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;

public class ArrayVoxelShape extends VoxelShape {
    private final DoubleList xs, ys, zs;
    public ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        // Unlike the game, mismatched coordinate list lengths are not rejected.
        super(shape);
        this.xs = xs; this.ys = ys; this.zs = zs;
    }
    @Override public DoubleList m_7700_(Direction.Axis axis) { return axis == Direction.Axis.X ? xs : axis == Direction.Axis.Y ? ys : zs; }
}
