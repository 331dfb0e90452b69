// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderGetter: looks entries up by id.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface HolderGetter<T> {
    Optional<T> find(ResourceLocation id);
}
