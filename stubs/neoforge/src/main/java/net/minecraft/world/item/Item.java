// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Item (Mojang names): the item form of a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private final Block block;

    public Item(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    @Override public Item asItem() { return this; }
    @Override public String toString() { return block == null ? "item" : String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block)); }
}
