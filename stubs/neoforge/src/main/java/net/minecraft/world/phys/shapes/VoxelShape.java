// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.VoxelShape (Mojang names).
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Cells of a discrete grid whose boundaries on each axis come from getCoords. */
public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) { this.shape = shape; }

    public abstract DoubleList getCoords(Direction.Axis axis);

    public boolean isEmpty() { return shape.isEmpty(); }

    /**
     * Gives one box per full cell, walking x, then y, then z. Minecraft's toAabbs merges
     * neighbouring full cells into larger boxes, so the box count and order can differ here.
     */
    public List<AABB> toAabbs() {
        DoubleList xs = getCoords(Direction.Axis.X), ys = getCoords(Direction.Axis.Y), zs = getCoords(Direction.Axis.Z);
        List<AABB> boxes = new ArrayList<>();
        for (int x = 0; x < shape.xSize; x++) for (int y = 0; y < shape.ySize; y++) for (int z = 0; z < shape.zSize; z++)
            if (shape.isFull(x, y, z)) boxes.add(new AABB(xs.getDouble(x), ys.getDouble(y), zs.getDouble(z), xs.getDouble(x + 1), ys.getDouble(y + 1), zs.getDouble(z + 1)));
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return isEmpty() ? this : new ArrayVoxelShape(shape, shift(getCoords(Direction.Axis.X), dx), shift(getCoords(Direction.Axis.Y), dy), shift(getCoords(Direction.Axis.Z), dz));
    }

    private static DoubleList shift(DoubleList coords, double by) {
        double[] out = coords.toDoubleArray();
        for (int i = 0; i < out.length; i++) out[i] += by;
        return it.unimi.dsi.fastutil.doubles.DoubleArrayList.wrap(out);
    }

    /** Same cells; this stand-in keeps the grid as it is. */
    public VoxelShape optimize() { return this; }

    public double min(Direction.Axis axis) { return toAabbs().stream().mapToDouble(b -> axis.choose(b.minX, b.minY, b.minZ)).min().orElse(Double.POSITIVE_INFINITY); }
    public double max(Direction.Axis axis) { return toAabbs().stream().mapToDouble(b -> axis.choose(b.maxX, b.maxY, b.maxZ)).max().orElse(Double.NEGATIVE_INFINITY); }
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z), max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    /** World-space trace against the shape placed at pos; a start inside a box is an inside hit. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = from.add(delta.scale(0.001));
        List<AABB> boxes = new ArrayList<>();
        for (AABB box : toAabbs()) boxes.add(box.move(pos));
        for (AABB box : boxes)
            if (box.contains(probe)) return new BlockHitResult(probe, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        return AABB.clip(boxes, from, to, pos);
    }
}
