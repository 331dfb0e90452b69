/*
 * Gives a pane-glass block a collision shape whose bounds are the whole cube but whose ray tests
 * hit only the glass. The constructor marks the single cell of a 1×1×1 voxel grid as filled, and
 * getCoords reports 0 and 1 on every axis. clip moves the ray into block-local space and then
 * either traces the full GlassVolume (cube case) or tests up to two upright panes and keeps the
 * nearest hit.
 */
package dev.pridetec.neoforge;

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
    private static final DoubleList COORDS = DoubleArrayList.wrap(new double[]{0.0, 1.0});

    private final GlassData data;

    PaneRayShape(GlassData data) {
        // The one-cell grid is filled here so bounds and emptiness queries see a full block; the
        // precise shape exists only in clip.
        super(new BitSetDiscreteVoxelShape(1, 1, 1));
        this.data = data;
        this.shape.fill(0, 0, 0);
    }

    public DoubleList getCoords(Direction.Axis axis) {
        return COORDS;
    }

    @Override
    public BlockHitResult clip(Vec3 origin, Vec3 target, BlockPos position) {
        // Both endpoints are made relative to the block's lower corner, because the traces below
        // work in 0..1 block space.
        Vec3 localOrigin = origin.subtract(Vec3.atLowerCornerOf(position));
        Vec3 localTarget = target.subtract(Vec3.atLowerCornerOf(position));
        if (this.data.cube()) {
            GlassVolume.Hit cubeHit = this.data.volume().trace(new GlassVolume.Vec3(localOrigin.x, localOrigin.y, localOrigin.z), new GlassVolume.Vec3(localTarget.x, localTarget.y, localTarget.z));
            if (cubeHit == null) {
                return null;
            }
            // t is the fraction along origin→target, so lerp recovers the world hit point, and
            // getNearest snaps the normal to a face.
            return new BlockHitResult(origin.lerp(target, cubeHit.t()), Direction.getNearest(cubeHit.normal().x(), cubeHit.normal().y(), cubeHit.normal().z()), position, cubeHit.inside());
        }
        PaneTrace.Hit hit = null;
        boolean alongX = true;
        // Plane 0 lies along X and maps (x, y, z) to (u, v, depth); plane 1 lies along Z and maps
        // (z, y, x), swapping u and depth.
        for (int plane = 0; plane < 2; ++plane) {
            boolean x;
            PaneTrace.Hit candidate;
            x = plane == 0;
            // A plane is skipped if absent, if it is missed, or if its hit is not strictly nearer;
            // on equal t the X plane stays.
            if (!this.data.hasPlane(x) || (candidate = PaneTrace.entry(this.data.glass(x), this.data.minU(x), this.data.maxU(x), x ? localOrigin.x : localOrigin.z, localOrigin.y, x ? localOrigin.z : localOrigin.x, x ? localTarget.x : localTarget.z, localTarget.y, x ? localTarget.z : localTarget.x)) == null || hit != null && !(candidate.t() < hit.t())) continue;
            hit = candidate;
            alongX = x;
        }
        if (hit == null) {
            return null;
        }
        // The pane's u/depth normal components are swapped back to world x/z to match the axis
        // mapping used for this plane.
        return new BlockHitResult(origin.lerp(target, hit.t()), Direction.getNearest(alongX ? hit.normalU() : hit.normalDepth(), hit.normalV(), alongX ? hit.normalDepth() : hit.normalU()), position, hit.inside());
    }
}
