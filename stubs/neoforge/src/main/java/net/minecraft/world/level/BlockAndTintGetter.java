// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockAndTintGetter (Mojang names).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
