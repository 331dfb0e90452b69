/*
 * Accessor for the arrow's ignoredEntities integer set. remap = false makes Mixin look the field
 * up by exactly that name.
 */
package dev.pridetec.forge.mixin;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface ArrowIgnored {

    @Accessor(value = "ignoredEntities", remap = false)
    IntOpenHashSet glass$ignored();
}
