// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.StainedGlassBlock (Mojang names).
package net.minecraft.world.level.block;

public class StainedGlassBlock extends Block {
    public StainedGlassBlock(Properties properties) { super(properties); }
}
