// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries (Mojang names).
package net.minecraft.core.registries;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    /** A data registry in the game; here filled at start like the built-in ones. */
    static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT);
    /**
     * Only these three registries resolve by key; any other key, Registries.DIMENSION included,
     * gives null, so RegistryAccess lookups of it throw.
     */
    private static final Map<ResourceLocation, Registry<?>> ALL = Map.of(
            Registries.BLOCK.location(), BLOCK, Registries.BLOCK_ENTITY_TYPE.location(), BLOCK_ENTITY_TYPE,
            Registries.ENCHANTMENT.location(), ENCHANTMENT);

    static {
        try { Class.forName(Blocks.class.getName()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        Registry.register(ENCHANTMENT, ResourceLocation.withDefaultNamespace("power"), new Enchantment(5));
        Registry.register(ENCHANTMENT, ResourceLocation.withDefaultNamespace("silk_touch"), new Enchantment(1));
    }

    public static Registry<?> byKey(ResourceKey<?> key) { return ALL.get(key.location()); }

    private BuiltInRegistries() {}
}
