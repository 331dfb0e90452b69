// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (SRG names).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    /**
     * Keeps only the id; Minecraft's sound events also hold a range.
     */
    private final ResourceLocation location;
    public SoundEvent(ResourceLocation location) { this.location = location; }
    @Override public String toString() { return location.toString(); }
}
