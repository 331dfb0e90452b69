/*
 * Mixin accessor and invoker methods on vanilla arrows that read and set the in-ground flag, set
 * the shake timer and run the entity hit search.
 */
package dev.pridetec.forge.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractArrow.class)
public interface ArrowAccess {

    /** inGround marks an arrow resting inside a block. */
    @Accessor("inGround")
    boolean glass$grounded();

    @Accessor("inGround")
    void glass$grounded(boolean grounded);

    @Accessor("shakeTime")
    void glass$shake(int ticks);

    /**
     * Runs the arrow's own entity search along the segment between the two given points.
     */
    @Invoker("findHitEntity")
    EntityHitResult glass$findHitEntity(Vec3 from, Vec3 to);
}
