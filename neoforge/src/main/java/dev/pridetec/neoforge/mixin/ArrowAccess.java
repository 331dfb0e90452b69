/*
 * Generates Mixin accessors for private AbstractArrow members: a getter and a setter for the
 * inGround flag, a setter for shakeTime, and an invoker for findHitEntity. The glass$ prefix keeps
 * these names from clashing with other mixins on the same class.
 */
package dev.pridetec.neoforge.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractArrow.class)
public interface ArrowAccess {
    @Accessor("inGround")
    boolean glass$grounded();

    @Accessor("inGround")
    void glass$grounded(boolean value);

    @Accessor("shakeTime")
    void glass$shake(int value);

    // Entity scan along the arrow's path between two points.
    @Invoker("findHitEntity")
    EntityHitResult glass$findHitEntity(Vec3 from, Vec3 to);
}
