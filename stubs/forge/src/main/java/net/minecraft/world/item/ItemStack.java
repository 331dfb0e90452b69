// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (SRG names): an item and a count.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }

    public Item m_41720_() { return item; }
    public int m_41613_() { return count; }
    /**
     * An air item does not count as empty here, unlike Minecraft.
     */
    public boolean m_41619_() { return item == null || count <= 0; }
    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : new ItemStack(item, count); }
    @Override public String toString() { return count + " " + item; }
}
