// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.GlassBlock: a full, see-through block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lacks Minecraft's hiding of the faces between touching glass blocks.
 */
public class GlassBlock extends Block {
    public GlassBlock(Properties properties) { super(properties); }
    @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
}
