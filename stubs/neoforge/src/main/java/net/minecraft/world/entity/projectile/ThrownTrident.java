// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.ThrownTrident (Mojang names).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(Level level, double x, double y, double z) { super(level, x, y, z, ItemStack.EMPTY); setBaseDamage(8); }
}
