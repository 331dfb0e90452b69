// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.Arrow (Mojang names).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Carries no potion effects, unlike Minecraft's arrow.
 */
public class Arrow extends AbstractArrow {
    public Arrow(Level level, double x, double y, double z, ItemStack firedFromWeapon) { super(level, x, y, z, firedFromWeapon); }
}
