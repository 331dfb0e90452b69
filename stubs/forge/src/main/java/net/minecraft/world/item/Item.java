// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (SRG names): an item, optionally the item of a block.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    private final Block block;
    public Item(Block block) { this.block = block; }
    public static Item m_41439_(Block block) { return BY_BLOCK.computeIfAbsent(block, Item::new); }
    public Block block() { return block; }
    @Override public Item m_5456_() { return this; }
    @Override public String toString() { return block == null ? "item" : block.toString(); }
}
