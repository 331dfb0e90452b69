// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (SRG names): the glass sounds.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11983_ = new SoundEvent(new ResourceLocation("block.glass.break"));
    public static final SoundEvent f_11985_ = new SoundEvent(new ResourceLocation("block.glass.hit"));
    private SoundEvents() {}
}
