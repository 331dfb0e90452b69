// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (SRG names): block reads and ray clipping through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);

    /** clipWithInteractionOverride: the ray against one block's shape. */
    default BlockHitResult m_45558_(Vec3 start, Vec3 end, BlockPos pos, VoxelShape shape, BlockState state) {
        // Skips Minecraft's check of the interaction shape, whose nearer face would replace the
        // hit's direction.
        return shape.m_83220_(start, end, pos);
    }

    /** clip: walks the blocks the segment crosses, nearest first; the first shape hit wins. */
    default BlockHitResult m_45547_(ClipContext context) {
        // Fluid shapes are never tested here, so the context's fluid mode has no effect, while
        // Minecraft also clips the fluid and keeps the nearer hit.
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        BlockHitResult miss = BlockHitResult.m_82426_(to, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_), BlockPos.m_274446_(to));
        if (delta.m_82556_() == 0) return miss;
        double[] p = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        int[] cell = new int[3], step = new int[3], last = new int[3];
        double[] next = new double[3], span = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(p[i]);
            last[i] = (int) Math.floor(p[i] + d[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            span[i] = step[i] == 0 ? Double.MAX_VALUE : Math.abs(1 / d[i]);
            next[i] = step[i] == 0 ? Double.MAX_VALUE : step[i] > 0 ? (cell[i] + 1 - p[i]) / d[i] : (p[i] - cell[i]) / -d[i];
        }
        int budget = Math.abs(last[0] - cell[0]) + Math.abs(last[1] - cell[1]) + Math.abs(last[2] - cell[2]) + 1;
        for (int n = 0; n < budget; n++) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = m_8055_(pos);
            BlockHitResult hit = m_45558_(from, to, pos, context.m_151400_(state, this, pos), state);
            if (hit != null) return hit;
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (next[axis] > 1) break;
            cell[axis] += step[axis];
            next[axis] += span[axis];
        }
        return miss;
    }
}
