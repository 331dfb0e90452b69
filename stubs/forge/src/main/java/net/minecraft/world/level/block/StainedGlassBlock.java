// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StainedGlassBlock (SRG names).
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

/**
 * Subclasses GlassBlock here, whereas Minecraft's subclasses AbstractGlassBlock.
 */
public class StainedGlassBlock extends GlassBlock implements BeaconBeamBlock {
    private final DyeColor color;
    public StainedGlassBlock(DyeColor color, Properties properties) { super(properties); this.color = color; }
    @Override public DyeColor m_7988_() { return color; }
}
