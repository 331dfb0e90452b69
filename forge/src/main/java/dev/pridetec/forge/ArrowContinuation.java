/*
 * Carries a projectile on past a pane it has just gone through. It places the projectile at the
 * contact point and scales its velocity by the pane transmission factor. For arrows on a server
 * level, it then sweeps the rest of this tick's travel and fires Forge impact events for the
 * entities and blocks met on that segment. REMAINING holds each arrow's leftover fraction of the
 * tick only while resume's sweep runs, and timeLeft answers 1 for any projectile not in it.
 */
package dev.pridetec.forge;

import dev.pridetec.core.DamageRules;
import dev.pridetec.core.ProjectileTravel;
import dev.pridetec.forge.mixin.ArrowAccess;
import dev.pridetec.forge.mixin.ArrowIgnored;
import dev.pridetec.forge.mixin.ProjectileAccess;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

final class ArrowContinuation {
    /**
     * Keyed by object identity rather than equals. Entries exist only inside resume's try block,
     * so only code reached from within that sweep, such as hit handlers, can observe them.
     */
    private static final Map<Projectile, Double> REMAINING = new IdentityHashMap<>();

    static double timeLeft(Projectile arrow) {
        return REMAINING.getOrDefault(arrow, 1D);
    }

    static void resume(Projectile arrow, Vec3 impact, Vec3 contact, Vec3 velocity, double time) {
        // The leftover fraction comes from ProjectileTravel, using the elapsed time, the distance
        // from the impact point to the contact point, and the speed.
        double remaining = ProjectileTravel.remaining(time, impact.m_82554_(contact), velocity.m_82553_());
        Vec3 movement = velocity.m_82490_(DamageRules.paneTransmission());
        arrow.m_146884_(contact);

        arrow.m_20256_(movement);
        arrow.f_19812_ = true;
        // Projectiles that are not arrows, and arrows off the server, stop here after being moved
        // and given their new velocity.
        if (!(arrow instanceof AbstractArrow ammo) || !(arrow.m_9236_() instanceof ServerLevel level)) return;

        ArrowAccess shot = (ArrowAccess) ammo;
        // Clears the grounded flag and the shake so the arrow flies on instead of staying stuck.
        shot.glass$grounded(false);
        shot.glass$shake(0);
        // For example, a movement of (0,0,2) with 0.5 of the tick remaining gives an end point 1
        // block past the contact point along z.
        var fullEnd = contact.m_82549_(movement.m_82490_(remaining));
        var block = level.m_45547_(new ClipContext(contact, fullEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ammo));
        // Truncates the sweep at the first collider block, so the entity search does not reach
        // past solid blocks.
        var end = block.m_6662_() == HitResult.Type.MISS ? fullEnd : block.m_82450_();

        try {
            REMAINING.put(ammo, remaining);
            // Bounded at 128 passes, and stops as soon as the arrow is removed.
            for (int i = 0; i < 128 && !ammo.m_213877_(); i++) {
                var entity = shot.glass$findHitEntity(contact, end);

                // A player the owner may not harm is dropped, so the pass falls back to the block
                // result.
                if (entity != null && entity.m_82443_() instanceof Player target
                    && ammo.m_19749_() instanceof Player owner && !owner.m_7099_(target)) entity = null;

                HitResult hit = entity != null ? entity : block;

                if (hit.m_6662_() == HitResult.Type.MISS) {
                    ammo.m_146884_(fullEnd);
                    return;
                }

                var event = ForgeEventFactory.onProjectileImpactResultNullable(ammo, hit);
                // A null result ends the sweep, and the arrow only jumps to fullEnd when
                // PaneImpacts has nothing pending for it.
                if (event == null) {
                    if (!PaneImpacts.pending(ammo)) ammo.m_146884_(fullEnd);
                    return;
                }
                if (event == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
                    ammo.m_146870_();
                    return;
                }
                // The hit is still applied below, but the zeroed counter makes the entity branch
                // return afterwards.
                if (event == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT) ammo.m_36767_((byte) 0);

                // SKIP_ENTITY records the entity's id in the arrow's ignored set and loops again
                // without applying any hit.
                if (event == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY && entity != null)
                    ((ArrowIgnored) ammo).glass$ignored().add(entity.m_82443_().m_19879_());
                else {
                    ((ProjectileAccess) ammo).glass$hit(hit);
                    if (entity == null) {
                    // Parks the arrow 0.05 blocks back along its direction from the block hit
                    // point, so a hit at z=10 while moving +z leaves it at z=9.95.
                    ammo.m_146884_(hit.m_82450_().m_82546_(movement.m_82541_().m_82490_(0.05D)));
                    return;
                    }
                    // After an entity hit, the sweep continues only while the arrow exists and its
                    // counter is above zero.
                    if (ammo.m_213877_() || ammo.m_36796_() <= 0) return;
                }
            }
        } finally {
            // Runs on every return and on exceptions, so no entry outlives the call.
            REMAINING.remove(ammo);
        }
    }

    private ArrowContinuation() {}
}
