// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelReader (Mojang names).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();
    boolean hasChunkAt(BlockPos pos);
}
