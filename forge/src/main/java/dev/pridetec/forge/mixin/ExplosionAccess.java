/*
 * Mixin accessors that read an explosion's private radius and block interaction setting; this
 * interface declares no setters.
 */
package dev.pridetec.forge.mixin;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Explosion.class)
public interface ExplosionAccess {

    @Accessor("radius")
    float glass$radius();

    @Accessor("blockInteraction")
    Explosion.BlockInteraction glass$blockInteraction();
}
