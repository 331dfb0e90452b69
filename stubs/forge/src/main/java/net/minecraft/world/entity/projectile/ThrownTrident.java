// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownTrident.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

/**
 * Holds no trident item or loyalty, unlike Minecraft's.
 */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(Level level) { super(level); m_36781_(8.0); }
}
