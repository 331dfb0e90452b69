/*
 * Takes over block hits by TaCZ kinetic bullets on supported glass and carries the bullet on
 * through the rest of its tick. initialize binds the bullet's tick step, damage, flags, friction,
 * gravity, ray trace and hit-event accessors by reflection, then listens for the hit event at
 * lowest priority. contact cancels the native event and hands the hit to
 * PaneImpacts.captureBullet. The outcome returns through resolved, unchanged or resume, which
 * re-run the bullet's own tick step from the contact point for the leftover time via travel or
 * continueFlight. FLIGHTS and NEXT hold per-bullet state keyed by identity, and a reflective
 * failure discards the affected bullet and turns the adapter off.
 */
package dev.pridetec.neoforge.compat;

import dev.pridetec.core.BulletRules;
import dev.pridetec.core.ProjectileTravel;
import dev.pridetec.neoforge.DebugTracers;
import dev.pridetec.neoforge.GlassConfig;
import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.GlassNetwork;
import dev.pridetec.neoforge.PaneImpacts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.LoggerFactory;

public final class TaczCompat {
   /** Persistent-data key for the bullet's cumulative damage factor. */
   private static final String FACTOR = "pridetec:tacz_damage";
   /**
    * Cleared by disable; active() also requires the mixin hooks, so the event listener goes idle
    * once either fails.
    */
   private static boolean active;
   /**
    * Kept apart from active so that a later initialize after a disable never adds a second
    * listener.
    */
   private static boolean registered;
   /**
    * The bullet's own per-tick movement and collision step, invoked directly to fly partial ticks.
    */
   private static Method step;
   private static Method damage;
   private static Method hitResult;
   private static Method ammo;
   private static Method rayTrace;
   private static Field explosive;
   private static Field ignite;
   /**
    * friction and gravity are read after each clean leg to build the next tick's motion: velocity
    * times (1 - friction), minus gravity on y.
    */
   private static Field friction;
   private static Field gravity;
   /**
    * Per bullet, the unscaled per-tick velocity and the share of the tick being flown while step
    * runs; step sees delta movement already scaled by that share, so motion and timeLeft read from
    * here instead.
    */
   private static final Map<Projectile, Flight> FLIGHTS = new IdentityHashMap<>();
   /**
    * Per bullet, where the next leg starts after a pane let it through; consumed by
    * continueFlight.
    */
   private static final Map<Projectile, TaczCompat.Continuation> NEXT = new IdentityHashMap<>();

   /**
    * Settles a captured hit. A bullet that does not continue is removed; otherwise a Continuation
    * is queued from the hit point with the remaining tick time. A broken pane scales the exit
    * velocity by BulletRules.velocityTransmission and folds one penetration into the stored damage
    * factor, while an unbroken pane leaves velocity as is.
    */
   public static void resolved(Projectile bullet, Vec3 start, Vec3 hit, Vec3 velocity, double time, double outgoing, boolean broke, boolean continued) {
      if (!continued) {
         if (DebugTracers.active()) {
            DebugTracers.contact(bullet, hit, outgoing, 0.0, velocity.length(), 0.0, false);
         }

         bullet.discard();
      } else {
         // Tick time left after covering the start-to-hit distance at this speed, derived by
         // ProjectileTravel.remaining.
         double remaining = ProjectileTravel.remaining(time, start.distanceTo(hit), velocity.length());
         Vec3 exit = broke ? velocity.scale(BulletRules.velocityTransmission()) : velocity;
         if (broke) {
            bullet.getPersistentData().putDouble(FACTOR, BulletRules.afterPenetration(damageFactor(bullet)));
         }

         if (DebugTracers.active()) {
            DebugTracers.contact(bullet, hit, outgoing, broke ? outgoing * BulletRules.damageTransmission() : outgoing, velocity.length(), exit.length(), !broke);
         }

         NEXT.put(bullet, new TaczCompat.Continuation(hit, exit, remaining));
      }
   }

   /**
    * Flies queued continuations until none is queued, the bullet is removed or 64 legs have been
    * flown; after that cap the bullet is discarded. Returns false only when nothing was queued, so
    * the caller keeps its own end-of-tick handling; otherwise the end-of-tick position and motion
    * are set here.
    */
   public static boolean continueFlight(Projectile bullet) {
      if (!NEXT.containsKey(bullet)) {
         return false;
      } else {
         try {
            // Each pass flies the rest of the tick from the last pane contact; capped to avoid endless chains.
            for (int contacts = 0; contacts < 64 && !bullet.isRemoved(); contacts++) {
               TaczCompat.Continuation next = NEXT.remove(bullet);
               if (next == null) {
                  return true;
               }

               bullet.setPos(next.contact());
               // End-of-tick position if this leg meets no further contact.
               Vec3 end = next.contact().add(next.velocity().scale(next.time()));
               // Published before stepping so that a pane hit inside step reads the true speed
               // through motion().
               FLIGHTS.put(bullet, new TaczCompat.Flight(next.velocity(), next.time()));
               bullet.setDeltaMovement(next.velocity().scale(next.time()));
               // A zero-time leg skips the step; end then equals the contact point.
               if (next.time() > 1.0E-9) {
                  step.invoke(bullet);
               }

               if (bullet.isRemoved()) {
                  return true;
               }

               // No new contact in this leg: finish the tick, unless an impact is still pending,
               // in which case position and motion are left untouched.
               if (!NEXT.containsKey(bullet)) {
                  if (!PaneImpacts.pending(bullet)) {
                     bullet.setPos(end);
                     DebugTracers.sample(bullet);
                     float friction = TaczCompat.friction.getFloat(bullet);
                     float gravity = TaczCompat.gravity.getFloat(bullet);
                     // In water, friction becomes 0.4 and gravity drops to 60%; for example
                     // friction 0.01, gravity 0.05 and velocity (2, 0, 0) give next motion (1.98,
                     // -0.05, 0), or (1.2, -0.03, 0) in water.
                     if (bullet.isInWater()) {
                        friction = 0.4F;
                        gravity *= 0.6F;
                     }

                     bullet.setDeltaMovement(next.velocity().scale(1.0F - friction).add(0.0, -gravity, 0.0));
                  }

                  return true;
               }
            }

            if (!bullet.isRemoved()) {
               bullet.discard();
            }

            return true;
         } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            bullet.discard();
            disable(failure);
            return true;
         } finally {
            NEXT.remove(bullet);
            FLIGHTS.remove(bullet);
            if (!bullet.isRemoved()) {
               GlassNetwork.arrowState(bullet, PaneImpacts.pending(bullet));
            }
         }
      }
   }

   /**
    * Resolves each reflective handle and checks its shape before anything is registered; a missing
    * class, a missing member or a mismatched type lands in the catch and leaves the adapter
    * inactive. Activation also needs the bullet class to implement TaczHooks and the mixin plugin
    * to report its hooks as ready.
    */
   public static void initialize() {
      try {
         Class<?> bullet = Class.forName("com.tacz.guns.entity.EntityKineticBullet");
         // Checked only for presence.
         Class.forName("com.tacz.guns.event.ammo.DestroyGlassBlock");
         if (TaczHooks.class.isAssignableFrom(bullet) && TaczMixinPlugin.hooksReady) {
            step = bullet.getDeclaredMethod("onBulletTick");
            step.setAccessible(true);
            damage = bullet.getMethod("getDamage", Vec3.class);
            explosive = field(bullet, "explosion", boolean.class);
            ignite = field(bullet, "igniteBlock", boolean.class);
            friction = field(bullet, "friction", float.class);
            gravity = field(bullet, "gravity", float.class);
            rayTrace = Class.forName("com.tacz.guns.util.block.BlockRayTrace").getMethod("rayTraceBlocks", Level.class, ClipContext.class);
            Class<?> event = Class.forName("com.tacz.guns.api.event.server.AmmoHitBlockEvent");
            // Cancelling is how contact stops the bullet's own hit handling, whose early return on
            // cancel the mixin plugin verifies.
            if (!ICancellableEvent.class.isAssignableFrom(event)) {
               throw new IllegalStateException("uncancellable block event");
            }

            hitResult = event.getMethod("getHitResult");
            ammo = event.getMethod("getAmmo");
            // Return types are compared exactly, so a changed signature disables the adapter here
            // instead of failing on a cast later.
            if (step.getReturnType() == void.class
               && damage.getReturnType() == float.class
               && hitResult.getReturnType() == BlockHitResult.class
               && ammo.getReturnType() == bullet
               && rayTrace.getReturnType() == BlockHitResult.class
               && Modifier.isStatic(rayTrace.getModifiers())) {
               if (!registered) {
                  register(event);
                  registered = true;
               }

               active = true;
               LoggerFactory.getLogger("pridetec").info("TaCZ glass adapter active; supported glass uses integrity.");
               return;
            }

            throw new NoSuchMethodException("unsupported TaCZ signatures");
         }

         throw new IllegalStateException("required bullet hooks missing");
      } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
         disable(unavailable);
      }
   }

   /**
    * A retyped field fails here rather than at a later getBoolean or getFloat call.
    */
   private static Field field(Class<?> type, String name, Class<?> expected) throws ReflectiveOperationException {
      Field value = type.getDeclaredField(name);
      if (value.getType() != expected) {
         throw new NoSuchFieldException(name + " type changed");
      } else {
         value.setAccessible(true);
         return value;
      }
   }

   private static void register(Class<?> event) {
      // Lowest priority with cancelled events not delivered; the raw Class is needed because the
      // event type is known only at runtime.
      NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, (Class) event, TaczCompat::contact);
   }

   public static boolean active() {
      return active && TaczMixinPlugin.hooksReady;
   }

   public static boolean isBullet(Projectile projectile) {
      return projectile instanceof TaczHooks;
   }

   /**
    * Share of the current tick still being flown; 1.0 when no partial flight is in progress.
    */
   public static double timeLeft(Projectile projectile) {
      TaczCompat.Flight flight = FLIGHTS.get(projectile);
      return flight == null ? 1.0 : flight.time();
   }

   public static Vec3 motion(Projectile projectile) {
      TaczCompat.Flight flight = FLIGHTS.get(projectile);
      return flight == null ? projectile.getDeltaMovement() : flight.motion();
   }

   /**
    * Cumulative damage multiplier carried on the entity; 1.0 until a first penetration stores a
    * value.
    */
   public static double damageFactor(Projectile projectile) {
      return projectile.getPersistentData().contains(FACTOR) ? projectile.getPersistentData().getDouble(FACTOR) : 1.0;
   }

   public static boolean hold(Projectile projectile) {
      return isBullet(projectile) && PaneImpacts.hold(projectile);
   }

   /**
    * A hit is handled only when the adapter and its config switch are on, the bullet is live on a
    * server level and neither explosive nor igniting, and the struck block is supported glass. For
    * a block with GlassData the original state is tested. A reflective failure disables the
    * adapter and yields false, leaving the event native.
    */
   public static boolean owns(Object eventObject) {
      if (active() && GlassConfig.current().taczCompat()) {
         try {
            Projectile bullet = (Projectile)ammo.invoke(eventObject);
            if (!(bullet.level() instanceof ServerLevel level) || bullet.isRemoved() || explosive.getBoolean(bullet) || ignite.getBoolean(bullet)) {
               return false;
            }

            BlockHitResult contact = (BlockHitResult)hitResult.invoke(eventObject);
            BlockState state = level.getBlockEntity(contact.getBlockPos()) instanceof GlassData data ? data.original() : level.getBlockState(contact.getBlockPos());
            return PaneImpacts.supported(state);
         } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            disable(failure);
            return false;
         }
      } else {
         return false;
      }
   }

   private static void contact(Event eventObject) {
      if (!((ICancellableEvent)eventObject).isCanceled() && owns(eventObject)) {
         Projectile bullet = null;
         boolean protectedEvent = false;

         try {
            bullet = (Projectile)ammo.invoke(eventObject);
            BlockHitResult hit = (BlockHitResult)hitResult.invoke(eventObject);
            Vec3 velocity = motion(bullet);
            double outgoing = ((Number)damage.invoke(bullet, hit.getLocation())).doubleValue();
            // Checked before cancelling, so bad values leave the native handler in charge.
            if (!Double.isFinite(outgoing) || outgoing < 0.0 || !Double.isFinite(velocity.lengthSqr())) {
               throw new IllegalArgumentException("invalid bullet facts");
            }

            ((ICancellableEvent)eventObject).setCanceled(true);
            // The event is now cancelled, so from here a failure also discards the bullet.
            protectedEvent = true;
            if (!PaneImpacts.captureBullet(bullet, hit, velocity, outgoing)) {
               if (DebugTracers.active()) {
                  DebugTracers.contact(bullet, hit.getLocation(), outgoing, 0.0, velocity.length(), 0.0, false);
               }

               bullet.discard();
            }
         } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            if (protectedEvent && bullet != null) {
               bullet.discard();
            }

            disable(failure);
            return;
         }
      }
   }

   /**
    * Uses the bullet mod's static ray trace with colliders only and no fluids. On failure the
    * bullet is removed and a miss at end is returned, so callers still get a result.
    */
   public static BlockHitResult trace(ServerLevel level, Vec3 start, Vec3 end, Projectile bullet) {
      try {
         return (BlockHitResult)rayTrace.invoke(null, level, new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet));
      } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
         bullet.discard();
         disable(failure);
         return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
      }
   }

   /**
    * A hit that left the bullet unchanged: it flies on from the hit point for the remaining time,
    * unless another block lies strictly between start and hit. A bullet outside a server level, or
    * whose start chunk is not loaded, is removed.
    */
   public static void unchanged(Projectile bullet, Vec3 start, Vec3 hit, Vec3 velocity, double time) {
      if (!bullet.isRemoved()) {
         if (bullet.level() instanceof ServerLevel level && level.hasChunkAt(BlockPos.containing(start))) {
            BlockHitResult block = trace(level, start, hit, bullet);
            // The 1e-6 margin keeps the block at hit itself from counting as an earlier obstacle.
            if (block.getType() != HitResult.Type.MISS && start.distanceTo(block.getLocation()) < start.distanceTo(hit) - 1.0E-6) {
               bullet.discard();
            } else {
               if (DebugTracers.active()) {
                  DebugTracers.unchanged(bullet, hit, velocity.length());
               }

               bullet.setPos(hit);
               travel(bullet, velocity, ProjectileTravel.remaining(time, start.distanceTo(hit), velocity.length()));
            }
         } else {
            bullet.discard();
         }
      }
   }

   /**
    * Continues after a penetration. The remaining time is derived from the incoming speed, before
    * velocity is scaled down.
    */
   public static void resume(Projectile bullet, Vec3 start, Vec3 hit, Vec3 motion, double time, double outgoing) {
      if (!bullet.isRemoved()) {
         double remaining = ProjectileTravel.remaining(time, start.distanceTo(hit), motion.length());
         Vec3 velocity = motion.scale(BulletRules.velocityTransmission());
         if (DebugTracers.active()) {
            DebugTracers.contact(bullet, hit, outgoing, outgoing * BulletRules.damageTransmission(), motion.length(), velocity.length(), false);
         }

         bullet.getPersistentData().putDouble(FACTOR, BulletRules.afterPenetration(damageFactor(bullet)));
         bullet.setPos(hit);
         travel(bullet, velocity, remaining);
      }
   }

   /**
    * Flies from the current position for the given tick share by running step with delta movement
    * scaled to that share, then follows any queued continuations. Previous Flight records are
    * restored afterwards because travel can be re-entered through step for the same bullet.
    */
   private static void travel(Projectile bullet, Vec3 velocity, double time) {
      Vec3 start = bullet.position();
      Vec3 end = start.add(velocity.scale(time));
      // Nothing left to fly this tick; the velocity simply carries into the next tick.
      if (time <= 1.0E-9) {
         bullet.setDeltaMovement(velocity);
         GlassNetwork.arrowState(bullet, false);
      } else if (FLIGHTS.size() >= 128) {
         bullet.discard();
      } else {
         TaczCompat.Flight previous = FLIGHTS.put(bullet, new TaczCompat.Flight(velocity, time));

         try {
            bullet.setDeltaMovement(velocity.scale(time));
            step.invoke(bullet);
            // True means continuations were flown and have already set the final position and
            // motion.
            if (continueFlight(bullet)) {
               return;
            }

            if (bullet.isRemoved() || PaneImpacts.pending(bullet)) {
               return;
            }

            bullet.setPos(end);
            DebugTracers.sample(bullet);
            float friction = TaczCompat.friction.getFloat(bullet);
            float gravity = TaczCompat.gravity.getFloat(bullet);
            // Same water adjustment as in continueFlight.
            if (bullet.isInWater()) {
               friction = 0.4F;
               gravity *= 0.6F;
            }

            bullet.setDeltaMovement(velocity.scale(1.0F - friction).add(0.0, -gravity, 0.0));
         } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            bullet.discard();
            disable(failure);
            return;
         } finally {
            if (previous == null) {
               FLIGHTS.remove(bullet);
            } else {
               FLIGHTS.put(bullet, previous);
            }

            if (!bullet.isRemoved()) {
               GlassNetwork.arrowState(bullet, PaneImpacts.pending(bullet));
            }
         }
      }
   }

   /**
    * Only future hits fall back to native handling; the listener stays registered, but owns
    * returns false while inactive.
    */
   private static void disable(Throwable failure) {
      active = false;
      LoggerFactory.getLogger("pridetec")
         .warn("TaCZ glass adapter disabled: {}; native behavior retained for future shots.", failure.toString());
   }

   private TaczCompat() {
   }

   /**
    * Start of the next leg: contact point, per-tick velocity and remaining tick share.
    */
   private record Continuation(Vec3 contact, Vec3 velocity, double time) {
   }

   /**
    * Unscaled per-tick motion and the tick share currently being flown.
    */
   private record Flight(Vec3 motion, double time) {
   }
}
