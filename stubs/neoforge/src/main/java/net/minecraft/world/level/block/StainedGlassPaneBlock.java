// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.StainedGlassPaneBlock (Mojang names).
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends IronBarsBlock {
    public StainedGlassPaneBlock(Properties properties) { super(properties); }
}
