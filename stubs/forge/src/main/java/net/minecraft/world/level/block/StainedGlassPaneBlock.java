// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StainedGlassPaneBlock (SRG names).
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class StainedGlassPaneBlock extends IronBarsBlock implements BeaconBeamBlock {
    private final DyeColor color;
    public StainedGlassPaneBlock(DyeColor color, Properties properties) { super(properties); this.color = color; }
    @Override public DyeColor m_7988_() { return color; }
}
