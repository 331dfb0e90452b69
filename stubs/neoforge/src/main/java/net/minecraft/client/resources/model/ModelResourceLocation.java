// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelResourceLocation (Mojang names).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override public String toString() { return id + "#" + variant; }
}
