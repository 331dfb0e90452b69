// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelAccessor (Mojang names).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    MinecraftServer getServer();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
