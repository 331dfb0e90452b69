// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.item.ItemEntity (Mojang names).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        width = height = 0.25f;
        setPos(x, y, z);
    }

    /** Falls, moves against the blocks and slows down by air drag and, on the ground, friction; a landing stops the fall. */
    @Override public void tick() {
        super.tick();
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        float friction = onGround ? 0.6f * 0.98f : 0.98f;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
    }

    public ItemStack getItem() { return item; }
}
