// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvent (Mojang names).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {}
