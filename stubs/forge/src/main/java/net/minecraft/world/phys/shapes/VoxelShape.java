// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (SRG names): cells of a grid with per-axis coordinates.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape f_83211_;

    protected VoxelShape(DiscreteVoxelShape shape) { f_83211_ = shape; }

    /** getCoords: size + 1 boundaries along the axis. */
    public abstract DoubleList m_7700_(Direction.Axis axis);

    public boolean m_83281_() { return f_83211_.m_6224_(); }

    /** toAabbs: one box per run of filled cells along z. */
    public List<AABB> m_83299_() {
        // Minecraft's toAabbs merges filled cells across all three axes into as few boxes as it
        // can. This stub only joins runs of cells along z, so it can return more, smaller boxes
        // for the same shape.
        List<AABB> out = new ArrayList<>();
        DoubleList xs = m_7700_(Direction.Axis.X), ys = m_7700_(Direction.Axis.Y), zs = m_7700_(Direction.Axis.Z);
        for (int x = 0; x < f_83211_.size(0); x++)
            for (int y = 0; y < f_83211_.size(1); y++)
                for (int z = 0; z < f_83211_.size(2); z++) {
                    if (!f_83211_.m_6696_(x, y, z)) continue;
                    int end = z;
                    while (end + 1 < f_83211_.size(2) && f_83211_.m_6696_(x, y, end + 1)) end++;
                    out.add(new AABB(xs.getDouble(x), ys.getDouble(y), zs.getDouble(z), xs.getDouble(x + 1), ys.getDouble(y + 1), zs.getDouble(end + 1)));
                    z = end;
                }
        return out;
    }

    /** bounds of all filled cells. */
    public AABB m_83215_() {
        List<AABB> boxes = m_83299_();
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = x1, z1 = x1;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.f_82288_); y0 = Math.min(y0, b.f_82289_); z0 = Math.min(z0, b.f_82290_);
            x1 = Math.max(x1, b.f_82291_); y1 = Math.max(y1, b.f_82292_); z1 = Math.max(z1, b.f_82293_);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /** move: the same cells with shifted coordinates. */
    public VoxelShape m_83216_(double dx, double dy, double dz) {
        return m_83281_() ? Shapes.m_83040_() : new ArrayVoxelShape(f_83211_, shift(m_7700_(Direction.Axis.X), dx), shift(m_7700_(Direction.Axis.Y), dy), shift(m_7700_(Direction.Axis.Z), dz));
    }

    private static DoubleList shift(DoubleList list, double by) {
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.getDouble(i) + by;
        return DoubleArrayList.wrap(out);
    }

    /** optimize: the shape keeps its cells; boxes are merged when read. */
    public VoxelShape m_83296_() { return this; }

    /** Whether a point in the shape's own space lies in a filled cell. */
    public boolean contains(double x, double y, double z) {
        int i = cell(Direction.Axis.X, x), j = cell(Direction.Axis.Y, y), k = cell(Direction.Axis.Z, z);
        return i >= 0 && j >= 0 && k >= 0 && f_83211_.m_82843_(i, j, k);
    }

    private int cell(Direction.Axis axis, double value) {
        DoubleList c = m_7700_(axis);
        for (int i = 0; i + 1 < c.size(); i++) if (value >= c.getDouble(i) && value < c.getDouble(i + 1)) return i;
        return -1;
    }

    /** clip: the segment's first entry into the shape placed at pos, or null. */
    public BlockHitResult m_83220_(Vec3 start, Vec3 end, BlockPos pos) {
        if (m_83281_()) return null;
        Vec3 delta = end.m_82546_(start);
        if (delta.m_82556_() < 1.0E-7) return null;
        Vec3 probe = start.m_82549_(delta.m_82490_(0.001));
        if (contains(probe.f_82479_ - pos.m_123341_(), probe.f_82480_ - pos.m_123342_(), probe.f_82481_ - pos.m_123343_()))
            return new BlockHitResult(probe, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos, true);
        AABB.Entry best = null;
        for (AABB box : m_83299_()) {
            AABB.Entry e = AABB.enter(box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), start, end);
            if (e != null && (best == null || e.t() < best.t())) best = e;
        }
        return best == null ? null : new BlockHitResult(start.m_165921_(end, best.t()), best.face(), pos, false);
    }
}
