// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.enchantment.Enchantments (Mojang names).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final ResourceKey<Enchantment> POWER = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("power"));
    public static final ResourceKey<Enchantment> SILK_TOUCH = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("silk_touch"));

    private Enchantments() {}
}
