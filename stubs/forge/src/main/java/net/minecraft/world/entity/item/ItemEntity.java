// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (SRG names): a dropped stack.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Never falls, merges or despawns, unlike Minecraft's item entity.
 */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    public ItemEntity(Level level) { super(level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { super(level); m_6034_(x, y, z); this.item = item; }
    public ItemStack m_32055_() { return item; }
}
