// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (SRG names): ids to entries, both ways, and their tags.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }


    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceLocation m_7981_(T value) { return byValue.get(value); }
    public T m_7745_(ResourceLocation id) { return byId.get(id); }
    public Iterable<T> values() { return byId.values(); }
    /**
     * The lookup gives entries directly, where Minecraft's gives holders.
     */
    public HolderGetter<T> m_255303_() { return id -> Optional.ofNullable(m_7745_(id)); }

    /** Tag contents, as loaded from data packs. */
    public void bindTag(TagKey<T> tag, T value) { tags.computeIfAbsent(tag, k -> new HashSet<>()).add(value); }
    public boolean isTagged(TagKey<T> tag, T value) { Set<T> set = tags.get(tag); return set != null && set.contains(value); }
}
