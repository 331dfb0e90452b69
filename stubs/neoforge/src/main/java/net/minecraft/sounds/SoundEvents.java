// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvents (Mojang names).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Not put in a registry, unlike Minecraft's.
 */
public final class SoundEvents {
    public static final SoundEvent GLASS_HIT = new SoundEvent(ResourceLocation.withDefaultNamespace("block.glass.hit"));
    public static final SoundEvent GLASS_BREAK = new SoundEvent(ResourceLocation.withDefaultNamespace("block.glass.break"));
    private SoundEvents() {}
}
