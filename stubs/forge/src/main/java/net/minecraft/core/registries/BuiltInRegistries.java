// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (SRG names): the block, block entity and item registries.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>("minecraft:air", Registries.f_256747_);
    public static final Registry<BlockEntityType<?>> f_257049_ = new Registry<>(Registries.f_256922_);
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedRegistry<>("minecraft:air", Registries.f_256913_);
    /**
     * Only these three registries can be found by key, and any other key gives null, where
     * Minecraft keeps every built-in registry.
     */
    private static final Map<ResourceKey<?>, Registry<?>> ALL = Map.of(Registries.f_256747_, f_256975_, Registries.f_256922_, f_257049_, Registries.f_256913_, f_257033_);

    /** The registry behind a registry key. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) { return (Registry<T>) ALL.get(key); }
    private BuiltInRegistries() {}
}
