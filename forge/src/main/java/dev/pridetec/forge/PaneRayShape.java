/*
 * Gives glass a ray-clip shape that reports hits on the actual glass instead of the whole cell.
 * Its bounds are a single unit cell, but clip requests go to the core tracers: a solid volume
 * trace for cube glass, or one trace per present plane for thin glass, keeping the nearest hit.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.PaneTrace;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

final class PaneRayShape extends VoxelShape {
    /**
     * Every axis reports only the cell edges 0 and 1, so the shape's bounds span the full block.
     */
    private static final DoubleList COORDS = DoubleArrayList.wrap(new double[] { 0.0, 1.0 });
    private final GlassData data;

    PaneRayShape(GlassData data) {
        super(new BitSetDiscreteVoxelShape(1, 1, 1));
        this.data = data;
        this.f_83211_.m_142703_(0, 0, 0);
    }

    @Override
    public DoubleList m_7700_(Direction.Axis axis) { return COORDS; }

    @Override
    public BlockHitResult m_83220_(Vec3 start, Vec3 end, BlockPos pos) {
        // The tracers take block-local endpoints, while the returned hit position is built from
        // the world-space start and end.
        Vec3 local = start.m_82546_(Vec3.m_82528_(pos));
        Vec3 target = end.m_82546_(Vec3.m_82528_(pos));
        if (data.cube()) {
            // Cubes trace their solid volume; thin glass traces each present plane.
            GlassVolume.Hit hit = data.volume().trace(
                    new GlassVolume.Vec3(local.f_82479_, local.f_82480_, local.f_82481_),
                    new GlassVolume.Vec3(target.f_82479_, target.f_82480_, target.f_82481_));
            return hit == null ? null : new BlockHitResult(start.m_165921_(end, hit.t()),
                    Direction.m_122366_(hit.normal().x(), hit.normal().y(), hit.normal().z()), pos, hit.inside());
        }
        PaneTrace.Hit best = null;
        boolean along = true;
        // Plane 0 lies along X and plane 1 along Z; for plane 1 the X and Z inputs swap, so local
        // (0.2, 0.5, 0.8) goes in as (0.2, 0.5, 0.8) for plane 0 and as (0.8, 0.5, 0.2) for plane
        // 1.
        for (int plane = 0; plane < 2; plane++) {
            boolean x = plane == 0;
            if (!data.hasPlane(x)) continue;
            PaneTrace.Hit hit = PaneTrace.entry(data.glass(x), data.minU(x), data.maxU(x),
                    x ? local.f_82479_ : local.f_82481_, local.f_82480_, x ? local.f_82481_ : local.f_82479_,
                    x ? target.f_82479_ : target.f_82481_, target.f_82480_, x ? target.f_82481_ : target.f_82479_);
            // Only a strictly smaller t replaces the best hit, so on a tie the X plane's hit is
            // kept.
            if (hit != null && (best == null || hit.t() < best.t())) { best = hit; along = x; }
        }
        if (best == null) return null;
        // Undoes the swap for the normal: on the X plane U is x and depth is z, on the Z plane
        // depth is x and U is z.
        return new BlockHitResult(start.m_165921_(end, best.t()),
                Direction.m_122366_(along ? best.normalU() : best.normalDepth(), best.normalV(),
                        along ? best.normalDepth() : best.normalU()), pos, best.inside());
    }
}
