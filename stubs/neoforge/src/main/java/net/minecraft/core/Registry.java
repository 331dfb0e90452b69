// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry (Mojang names): ids, holders and tags.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // Refuses only duplicate ids; the game also refuses duplicate values and registration
        // after freezing.
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        registry.byId.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        registry.byValue.put(value, id);
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    /**
     * Unknown ids give null, even for blocks, where the game gives air.
     */
    public T get(ResourceLocation id) { Holder.Reference<T> h = byId.get(id); return h == null ? null : h.value(); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return Optional.ofNullable(byId.get(id.location())); }
    /**
     * Order is unspecified here, not registration order as in the game.
     */
    @Override public Iterator<T> iterator() { return byValue.keySet().stream().toList().iterator(); }

    /** Replaces the members of a tag, as a datapack load does. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> members) {
        Set<T> set = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(members);
        tags.put(tag, set);
    }
    public boolean isIn(TagKey<T> tag, T value) { Set<T> set = tags.get(tag); return set != null && set.contains(value); }
}
