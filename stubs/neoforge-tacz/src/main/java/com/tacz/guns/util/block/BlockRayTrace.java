// Stand-in for TaCZ's com.tacz.guns.util.block.BlockRayTrace.
package com.tacz.guns.util.block;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockRayTrace {
    public static BlockHitResult rayTraceBlocks(Level level, ClipContext context) { return level.clip(context); }
    private BlockRayTrace() {}
}
