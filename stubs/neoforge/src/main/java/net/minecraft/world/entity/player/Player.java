// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player (Mojang names).
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Player extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;

    protected Player(Level level) {
        super(level);
        width = 0.6f;
        height = 1.8f;
    }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack; }
    @Override public float getEyeHeight() { return 1.62f; }
    @Override public boolean isPickable() { return !isSpectator(); }
    /**
     * Always true here; Minecraft denies building through the player's abilities, as in adventure
     * mode.
     */
    public boolean mayBuild() { return true; }
    public boolean mayInteract(Level level, BlockPos pos) { return level.mayInteract(this, pos); }
    /**
     * Fixed here; Minecraft reads the block interaction range attribute.
     */
    public double blockInteractionRange() { return 4.5; }
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }
    /** No teams in this stand-in, so every player may harm every other. */
    public boolean canHarmPlayer(Player other) { return true; }
}
