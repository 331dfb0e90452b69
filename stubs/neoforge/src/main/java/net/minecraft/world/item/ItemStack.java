// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack (Mojang names).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<ResourceKey<Enchantment>, Integer> enchantments = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    /**
     * Accepts only registry reference holders here and fails with a cast error otherwise;
     * Minecraft stores any holder.
     */
    public void enchant(Holder<Enchantment> enchantment, int level) { enchantments.put(((Holder.Reference<Enchantment>) enchantment).key(), level); }
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        // Direct holders read as level 0 here.
        return enchantment instanceof Holder.Reference<Enchantment> ref ? enchantments.getOrDefault(ref.key(), 0) : 0;
    }

    @Override public String toString() { return isEmpty() ? "0 air" : count + " " + item; }
}
