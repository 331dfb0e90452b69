// Stand-in for TaCZ's com.tacz.guns.util.block.BlockRayTrace: the bullet's block trace.
package com.tacz.guns.util.block;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockRayTrace {
    /**
     * A plain vanilla clip, unlike TaCZ's own block trace.
     */
    public static BlockHitResult rayTraceBlocks(Level level, ClipContext context) { return level.m_45547_(context); }
    private BlockRayTrace() {}
}
