// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

/**
 * Holds no item stack, unlike Minecraft's.
 */
public abstract class Fireball extends AbstractHurtingProjectile {
    protected Fireball(Level level) { super(level); }
}
