// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.ArrayVoxelShape (Mojang names).
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import net.minecraft.core.Direction;

final class ArrayVoxelShape extends VoxelShape {
    private final DoubleList xs, ys, zs;

    /**
     * List lengths go unchecked here; Minecraft throws when they mismatch.
     */
    ArrayVoxelShape(DiscreteVoxelShape shape, DoubleList xs, DoubleList ys, DoubleList zs) {
        super(shape);
        this.xs = xs; this.ys = ys; this.zs = zs;
    }

    @Override public DoubleList getCoords(Direction.Axis axis) { return axis == Direction.Axis.X ? xs : axis == Direction.Axis.Y ? ys : zs; }
}
