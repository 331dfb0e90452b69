// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.SoundType (Mojang names).
package net.minecraft.world.level.block;

/**
 * Holds no sound events, unlike Minecraft's.
 */
public record SoundType(String name, float volume, float pitch) {
    public static final SoundType STONE = new SoundType("stone", 1, 1);
    public static final SoundType GLASS = new SoundType("glass", 1, 1);
    public static final SoundType METAL = new SoundType("metal", 1, 1.5f);
}
