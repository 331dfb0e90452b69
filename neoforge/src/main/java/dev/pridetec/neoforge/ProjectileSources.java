/*
 * Turns a projectile into the GameplayRules.SourceFacts used elsewhere: a source kind, speed,
 * impact value and random bonus. Speed is the length of the velocity vector in every case.
 * Tridents, fireballs and wind charges get a fixed impact of 2.0, and snowballs and eggs get 0.
 * Arrows carry their base damage plus any Power bonus from the weapon that fired them, and
 * critical arrows add a random bonus. Any other projectile returns null, so callers must handle an
 * unrecognised source.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.DamageRules;
import dev.pridetec.core.GameplayRules;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class ProjectileSources {
    public static GameplayRules.SourceFacts facts(Projectile projectile) {
        int bonus;
        AbstractArrow arrow;
        double speed = projectile.getDeltaMovement().length();
        // In the game's class hierarchy ThrownTrident is a subclass of AbstractArrow, so this
        // check must come before the arrow branch or tridents would be treated as arrows.
        if (projectile instanceof ThrownTrident) {
            return new GameplayRules.SourceFacts(GameplayRules.Source.TRIDENT, speed, 2.0, 0);
        }
        if (projectile instanceof AbstractArrow) {
            arrow = (AbstractArrow)projectile;
            double impact = arrow.getBaseDamage();
            ItemStack firingWeapon = arrow.getWeaponItem();
            // The enchantment registry is read through the ServerLevel, so off the server, or with
            // no weapon, the impact stays at base damage.
            if (firingWeapon != null && projectile.level() instanceof ServerLevel) {
                ServerLevel serverLevel = (ServerLevel)projectile.level();
                Holder.Reference<Enchantment> power = serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.POWER);
                int level = EnchantmentHelper.getItemEnchantmentLevel(power, firingWeapon);
                if (level > 0) {
                    // Power level 1 adds 1.0 and level 3 adds 2.0.
                    impact += (level + 1) * 0.5;
                }
            }
            bonus = 0;
            if (arrow.isCritArrow()) {
                // A crit bonus is drawn from [0, max/2 + 2): if the truncated damage is 9, the
                // range is 6, so the bonus is 0 to 5.
                int maxArrowDamage = (int)DamageRules.arrow(speed, impact, false, 0);
                int extraRange = maxArrowDamage / 2 + 2;
                bonus = arrow.getRandom().nextInt(extraRange);
            }
            return new GameplayRules.SourceFacts(GameplayRules.Source.ARROW, speed, impact, bonus);
        }
        if (projectile instanceof Snowball || projectile instanceof ThrownEgg) {
            return new GameplayRules.SourceFacts(GameplayRules.Source.BLUNT, speed, 0.0, 0);
        }
        if (projectile instanceof SmallFireball || projectile instanceof LargeFireball) {
            return new GameplayRules.SourceFacts(GameplayRules.Source.HEAT, speed, 2.0, 0);
        }
        if (projectile instanceof AbstractWindCharge) {
            return new GameplayRules.SourceFacts(GameplayRules.Source.WIND, speed, 2.0, 0);
        }
        return null;
    }

    private ProjectileSources() {
    }
}
