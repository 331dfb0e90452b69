// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BeaconBeamBlock (SRG names).
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public interface BeaconBeamBlock {
    DyeColor m_7988_();
}
