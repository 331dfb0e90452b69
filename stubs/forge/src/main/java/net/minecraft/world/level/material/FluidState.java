// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (SRG names): the empty fluid, whose block is air.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();
    private FluidState() {}
    public boolean m_76178_() { return this == EMPTY; }
    public BlockState m_76188_() { return Blocks.f_50016_.m_49966_(); }
}
