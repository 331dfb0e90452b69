// Stand-in for Minecraft 1.20.1's net.minecraft.core.DefaultedRegistry (SRG names): unknown ids give the default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends Registry<T> {
    private final ResourceLocation defaultKey;
    public DefaultedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) { super(key); this.defaultKey = new ResourceLocation(defaultKey); }
    @Override public T m_7745_(ResourceLocation id) { T value = id == null ? null : super.m_7745_(id); return value != null ? value : super.m_7745_(defaultKey); }
    @Override public ResourceLocation m_7981_(T value) { ResourceLocation id = super.m_7981_(value); return id != null ? id : defaultKey; }
}
