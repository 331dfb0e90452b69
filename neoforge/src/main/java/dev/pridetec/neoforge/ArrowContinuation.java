/*
 * Continues a projectile past a pane contact for the rest of its tick. resume places it at the
 * contact with its velocity scaled by the pane transmission. For arrows on a server level it then
 * traces the remaining movement, hitting entities or terrain through the usual impact event. While
 * that runs, REMAINING holds the arrow's leftover tick fraction, which timeLeft reports,
 * defaulting to a full tick of 1.0.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.DamageRules;
import dev.pridetec.core.ProjectileTravel;
import dev.pridetec.neoforge.mixin.ArrowAccess;
import dev.pridetec.neoforge.mixin.ProjectileAccess;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

final class ArrowContinuation {
    private static final Map<Projectile, Double> REMAINING = new IdentityHashMap<>();

    static double timeLeft(Projectile projectile) { return REMAINING.getOrDefault(projectile, 1.0); }

    static void resume(Projectile projectile, Vec3 position, Vec3 contact, Vec3 velocity, double timeLeft) {
        // The share of the tick already used is the distance from position to contact divided by the
        // speed.
        double remaining = ProjectileTravel.remaining(timeLeft, position.distanceTo(contact), velocity.length());
        Vec3 nextVelocity = velocity.scale(DamageRules.paneTransmission());
        projectile.setPos(contact);
        projectile.setDeltaMovement(nextVelocity);
        projectile.hasImpulse = true;

        if (!(projectile instanceof AbstractArrow arrow) || !(projectile.level() instanceof ServerLevel level)) return;
        var access = (ArrowAccess) arrow;
        access.glass$grounded(false);
        access.glass$shake(0);

        // With timeLeft 1, 1.5 blocks travelled and speed 3, remaining is 1 - 0.5 = 0.5, so end
        // lies half the new velocity past the contact.
        Vec3 end = contact.add(nextVelocity.scale(remaining));
        BlockHitResult terrain = level.clip(new ClipContext(contact, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, arrow));
        // The entity search stops at the terrain hit, so nothing behind a block is struck.
        Vec3 targetLimit = terrain.getType() == HitResult.Type.MISS ? end : terrain.getLocation();
        try {
            // Stored before the hits so that timeLeft reports the shortened fraction instead of
            // 1.0 to code running during them; the finally block removes it on every exit path.
            REMAINING.put(arrow, remaining);
            for (int i = 0; i < 128 && !arrow.isRemoved(); i++) {
                EntityHitResult entity = access.glass$findHitEntity(contact, targetLimit);
                // Players the owner may not harm are ignored, and the terrain result is used
                // instead.
                if (entity != null && entity.getEntity() instanceof Player target && arrow.getOwner() instanceof Player owner
                        && !owner.canHarmPlayer(target)) {
                    entity = null;
                }
                HitResult hit = entity != null ? entity : terrain;
                if (hit.getType() == HitResult.Type.MISS) { arrow.setPos(end); return; }
                if (EventHooks.onProjectileImpact(arrow, hit)) {
                    // Only move the arrow on when no pane impact is pending for it.
                    if (!PaneImpacts.pending(arrow)) arrow.setPos(end);
                    return;
                }
                ((ProjectileAccess) arrow).glass$hit(hit);
                if (entity == null) {
                    arrow.setPos(hit.getLocation().subtract(nextVelocity.normalize().scale(0.05)));
                    return;
                }
                // Only a piercing arrow that survives an entity hit searches again, capped at 128
                // rounds.
                if (arrow.isRemoved() || arrow.getPierceLevel() <= 0) return;
            }
        } finally {
            REMAINING.remove(arrow);
        }
    }

    private ArrowContinuation() {}
}
