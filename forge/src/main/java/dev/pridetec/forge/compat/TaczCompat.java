/*
 * Routes TaCZ bullet hits on glass through this mod's glass rules by reflection. initialize
 * resolves TaCZ members and registers contact on the Forge bus. owns decides whether a block-hit
 * event concerns supported glass, and contact cancels that event and hands the bullet to
 * PaneImpacts. After a pane decision, resolved, unchanged or resume carry the bullet on from the
 * contact with the part of the tick it has left. FLIGHTS holds the motion and time of the step in
 * progress, and NEXT queues continuations that continueFlight replays. Reflective or runtime
 * failures go to disable, which clears active so later shots keep TaCZ's own behavior.
 */
package dev.pridetec.forge.compat;

import dev.pridetec.core.BulletRules;
import dev.pridetec.core.ProjectileTravel;
import dev.pridetec.forge.DebugTracers;
import dev.pridetec.forge.GlassConfig;
import dev.pridetec.forge.GlassData;
import dev.pridetec.forge.GlassNetwork;
import dev.pridetec.forge.PaneImpacts;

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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

import org.slf4j.LoggerFactory;

public final class TaczCompat {
    /**
     * Key in the projectile's persistent data for its accumulated damage multiplier; when the key
     * is absent, damageFactor reads 1.0.
     */
    private static final String FACTOR = "pridetec:tacz_damage";
    /**
     * Cleared by disable; active() also requires the mixin plugin's hooksReady.
     */
    private static boolean active;
    /**
     * Survives a disable, so running initialize again does not add a second listener.
     */
    private static boolean registered;
    /**
     * Bound in initialize; step is TaCZ's onBulletTick, invoked to move a bullet over a velocity
     * scaled to the remaining fraction of a tick.
     */
    private static Method step;
    private static Method damage;
    private static Method hitResult;
    private static Method ammo;
    private static Method rayTrace;
    /**
     * Fields are read with getBoolean or getFloat, so field() checks their primitive types first.
     */
    private static Field explosive;
    private static Field ignite;
    private static Field friction;
    private static Field gravity;
    /**
     * Identity-keyed record of the sub-step being simulated, so timeLeft and motion can report the
     * real velocity while the projectile's own velocity holds the scaled displacement.
     */
    private static final Map<Projectile, Flight> FLIGHTS = new IdentityHashMap<>();
    /**
     * time is the fraction of the tick still to travel, so motion times time is the displacement
     * for the step.
     */
    private record Flight(Vec3 motion, double time) {}
    /** Where and how a bullet continues after a glass contact inside its current step. */
    private record Continuation(Vec3 contact, Vec3 velocity, double time) {}
    /**
     * An entry means a further glass contact must be replayed by continueFlight before the tick
     * ends.
     */
    private static final Map<Projectile, Continuation> NEXT = new IdentityHashMap<>();

    /** Records how a bullet continues past a glass contact, or removes it when it stops there. */
    public static void resolved(Projectile p, Vec3 start, Vec3 contact, Vec3 velocity, double time, double damage, boolean material, boolean through) {
        // A bullet that does not pass through is given m_146870_ at the contact, and nothing is
        // queued.
        if (!through) {
            if (DebugTracers.active()) DebugTracers.contact(p, contact, damage, 0.0, velocity.m_82553_(), 0.0, false);
            p.m_146870_();
            return;
        }
        // Fraction of the tick left after reaching the contact, from the tick fraction, the
        // distance covered and the speed.
        double remaining = ProjectileTravel.remaining(time, start.m_82554_(contact), velocity.m_82553_());
        // Only a material penetration scales velocity and lowers the stored damage factor; a
        // non-material pass keeps both.
        Vec3 next = material ? velocity.m_82490_(BulletRules.velocityTransmission()) : velocity;
        if (material) p.getPersistentData().m_128347_(FACTOR, BulletRules.afterPenetration(damageFactor(p)));
        if (DebugTracers.active()) DebugTracers.contact(p, contact, damage, material ? damage * BulletRules.damageTransmission() : damage, velocity.m_82553_(), next.m_82553_(), !material);
        // Only queued here; continueFlight performs the move from the contact.
        NEXT.put(p, new Continuation(contact, next, remaining));
    }

    /**
     * Returns false when nothing was queued, so the caller applies its own end-of-step motion;
     * otherwise it replays queued contacts and returns true.
     */
    public static boolean continueFlight(Projectile p) {
        if (!NEXT.containsKey(p)) return false;
        try {
            // Bounded at 64 contacts per call; running out of contacts falls through to m_146870_
            // below.
            for (int contacts = 0; contacts < 64 && !p.m_213877_(); contacts++) {
                Continuation next = NEXT.remove(p);
                if (next == null) return true;
                p.m_146884_(next.contact());
                // Where the bullet would stand with no further contact, e.g. contact (0,0,0),
                // velocity (2,0,0) and time 0.25 give (0.5,0,0).
                Vec3 end = next.contact().m_82549_(next.velocity().m_82490_(next.time()));
                // Set before the step so glass code that reads motion and timeLeft during it sees
                // this leg's real velocity and time.
                FLIGHTS.put(p, new Flight(next.velocity(), next.time()));
                // The scaled velocity makes onBulletTick cover only the remaining fraction.
                p.m_20256_(next.velocity().m_82490_(next.time()));
                // A leg of near-zero time skips the step.
                if (next.time() > 1.0E-9) step.invoke(p);
                if (p.m_213877_()) return true;
                // No new contact was queued during this leg, so the tick-end motion is applied
                // unless a pane impact is still pending.
                if (!NEXT.containsKey(p)) {
                    if (!PaneImpacts.pending(p)) {
                        p.m_146884_(end);
                        DebugTracers.sample(p);
                        float drag = friction.getFloat(p);
                        float fall = gravity.getFloat(p);
                        // When m_20069_ holds, drag becomes 0.4 and fall is scaled by 0.6.
                        if (p.m_20069_()) { drag = 0.4F; fall *= 0.6F; }
                        // Drag and gravity act on the unscaled velocity, e.g. (3,0,0) with drag
                        // 0.01 and fall 0.05 gives (2.97,-0.05,0).
                        p.m_20256_(next.velocity().m_82490_(1.0F - drag).m_82520_(0.0, -fall, 0.0));
                    }
                    return true;
                }
            }
            if (!p.m_213877_()) p.m_146870_();
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            p.m_146870_();
            disable(failure);
            return true;
        } finally {
            // Both maps are cleared for this bullet on every exit, so no stale entry reaches a
            // later tick; the network state then follows whether an impact is pending.
            NEXT.remove(p);
            FLIGHTS.remove(p);
            if (!p.m_213877_()) GlassNetwork.arrowState(p, PaneImpacts.pending(p));
        }
    }

    /**
     * Looks up every TaCZ member by name and checks its signature before enabling; a missing class
     * or member, or a mismatch, goes to disable and leaves the adapter off.
     */
    public static void initialize() {
        try {
            Class<?> bullet = Class.forName("com.tacz.guns.entity.EntityKineticBullet");
            // Loaded only to confirm the class exists.
            Class.forName("com.tacz.guns.event.ammo.DestroyGlassBlock");
            // The bullet class must implement TaczHooks through the mixin, and the plugin must
            // report every hook applied.
            if (!TaczHooks.class.isAssignableFrom(bullet) || !TaczMixinPlugin.hooksReady) throw new IllegalStateException("required bullet hooks missing");
            step = bullet.getDeclaredMethod("onBulletTick");
            // getDeclaredMethod with setAccessible allows the method to be non-public.
            step.setAccessible(true);
            damage = bullet.getMethod("getDamage", Vec3.class);
            explosive = field(bullet, "explosion", boolean.class);
            ignite = field(bullet, "igniteBlock", boolean.class);
            friction = field(bullet, "friction", float.class);
            gravity = field(bullet, "gravity", float.class);
            rayTrace = Class.forName("com.tacz.guns.util.block.BlockRayTrace").getMethod("rayTraceBlocks", Level.class, ClipContext.class);

            Class<?> event = Class.forName("com.tacz.guns.api.event.server.AmmoHitBlockEvent");
            // If isCancelable is only inherited from Event, the event cannot be cancelled, and
            // contact depends on cancelling it.
            if (event.getMethod("isCancelable").getDeclaringClass() == Event.class) throw new IllegalStateException("unsupported cancellation contract");
            hitResult = event.getMethod("getHitResult");
            ammo = event.getMethod("getAmmo");
            // Return types are checked so the casts in contact, owns and trace match the resolved
            // API.
            if (step.getReturnType() != void.class || damage.getReturnType() != float.class
                    || hitResult.getReturnType() != BlockHitResult.class || ammo.getReturnType() != bullet
                    || rayTrace.getReturnType() != BlockHitResult.class || !Modifier.isStatic(rayTrace.getModifiers())) {
                throw new NoSuchMethodException("unsupported TaCZ signatures");
            }
            // registered persists across disable, so repeated initialization adds one listener at
            // most.
            if (!registered) { register(event); registered = true; }
            active = true;
            LoggerFactory.getLogger("pridetec").info("TaCZ glass adapter active; supported glass uses integrity.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            disable(unavailable);
        }
    }

    /**
     * Rejects a field whose type differs from the expected one, with the name in the message.
     */
    private static Field field(Class<?> type, String name, Class<?> expected) throws ReflectiveOperationException {
        Field value = type.getDeclaredField(name);
        if (value.getType() != expected) throw new NoSuchFieldException(name + " type changed");
        value.setAccessible(true);
        return value;
    }

    /**
     * LOWEST priority with receiveCanceled false lets other listeners run first and skips events
     * they already cancelled.
     */
    @SuppressWarnings("unchecked")
    private static void register(Class<?> event) {
        // The event class is only known at runtime, so it is registered through a raw type.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, (Class) event, TaczCompat::contact);
    }

    public static boolean active() { return active && TaczMixinPlugin.hooksReady; }

    public static boolean isBullet(Projectile p) {
        return p instanceof TaczHooks;
    }

    /**
     * A full tick when no sub-step is in progress.
     */
    public static double timeLeft(Projectile p) {
        Flight f = FLIGHTS.get(p);
        return f == null ? 1.0 : f.time();
    }

    /**
     * Outside a sub-step, falls back to the projectile's m_20184_.
     */
    public static Vec3 motion(Projectile p) {
        Flight f = FLIGHTS.get(p);
        return f == null ? p.m_20184_() : f.motion();
    }

    /**
     * Starts at 1.0 and is replaced by BulletRules.afterPenetration at each material penetration.
     */
    public static double damageFactor(Projectile p) {
        return p.getPersistentData().m_128441_(FACTOR) ? p.getPersistentData().m_128459_(FACTOR) : 1.0;
    }

    public static boolean hold(Projectile p) {
        if (!isBullet(p)) return false;
        return PaneImpacts.hold(p);
    }

    /**
     * Claims an event only when the adapter and config are on, the event is cancelable, and a
     * live, non-explosive, non-igniting bullet on a server level hit a block whose original state
     * PaneImpacts supports.
     */
    public static boolean owns(Object event) {
        if (!active() || !GlassConfig.current().taczCompat()) return false;
        // A non-cancelable event cannot be claimed, so the adapter turns off for later shots.
        if (!((Event) event).isCancelable()) {
            disable(new IllegalStateException("uncancellable block event"));
            return false;
        }
        try {
            Projectile p = (Projectile) ammo.invoke(event);
            if (!(p.m_9236_() instanceof ServerLevel level) || p.m_213877_() || explosive.getBoolean(p) || ignite.getBoolean(p)) return false;
            BlockHitResult hit = (BlockHitResult) hitResult.invoke(event);
            // Damaged glass carries a GlassData block entity, so its stored original state is
            // tested instead of the current block.
            BlockState original = level.m_7702_(hit.m_82425_()) instanceof GlassData d
                    ? d.original() : level.m_8055_(hit.m_82425_());
            return PaneImpacts.supported(original);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            disable(failure);
            return false;
        }
    }

    private static void contact(Event event) {
        // Events already cancelled or not owned stay with TaCZ.
        if (event.isCanceled() || !owns(event)) return;
        Projectile p = null;
        boolean claimed = false;
        try {
            p = (Projectile) ammo.invoke(event);
            BlockHitResult hit = (BlockHitResult) hitResult.invoke(event);
            Vec3 velocity = motion(p);
            double amount = ((Number) damage.invoke(p, hit.m_82450_())).doubleValue();
            // Damage and velocity are checked before cancelling, so a bad value leaves the event
            // uncancelled and only disables the adapter.
            if (!Double.isFinite(amount) || amount < 0.0 || !Double.isFinite(velocity.m_82556_())) {
                throw new IllegalArgumentException("invalid bullet facts");
            }
            // From here TaCZ no longer handles the hit, so claimed marks that a failure must end
            // the bullet here.
            event.setCanceled(true);
            claimed = true;
            // A bullet PaneImpacts does not capture is given m_146870_ at the hit.
            if (!PaneImpacts.captureBullet(p, hit, velocity, amount)) {
                if (DebugTracers.active()) DebugTracers.contact(p, hit.m_82450_(), amount, 0.0, velocity.m_82553_(), 0.0, false);
                p.m_146870_();
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            if (claimed && p != null) p.m_146870_();
            disable(failure);
        }
    }

    /** Block ray trace through TaCZ's own tracer; on failure the bullet is removed and a miss is returned. */
    public static BlockHitResult trace(ServerLevel level, Vec3 start, Vec3 end, Projectile p) {
        try {
            return (BlockHitResult) rayTrace.invoke(null, level,
                    new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            p.m_146870_();
            disable(failure);
            // A miss at end with an UP face; unchanged treats a miss as no obstruction.
            return BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274446_(end));
        }
    }

    /** Moves a bullet on to the contact with unchanged speed, unless a block lies in between. */
    public static void unchanged(Projectile p, Vec3 start, Vec3 contact, Vec3 velocity, double time) {
        if (p.m_213877_()) return;
        // A bullet off a server level, or whose start fails m_46805_, is given m_146870_.
        if (!(p.m_9236_() instanceof ServerLevel level) || !level.m_46805_(BlockPos.m_274446_(start))) { p.m_146870_(); return; }
        BlockHitResult obstruction = trace(level, start, contact, p);
        // Only a hit strictly before the contact counts, with a 1e-6 margin so the pane at the
        // contact itself does not.
        if (obstruction.m_6662_() != HitResult.Type.MISS && start.m_82554_(obstruction.m_82450_()) < start.m_82554_(contact) - 1.0E-6) {
            p.m_146870_();
            return;
        }
        if (DebugTracers.active()) DebugTracers.unchanged(p, contact, velocity.m_82553_());
        p.m_146884_(contact);
        // Continues with the tick fraction left after the distance to the contact.
        travel(p, velocity, ProjectileTravel.remaining(time, start.m_82554_(contact), velocity.m_82553_()));
    }

    /** Advances a bullet from a penetrated contact with reduced velocity and damage. */
    public static void resume(Projectile p, Vec3 start, Vec3 contact, Vec3 motion, double time, double amount) {
        if (p.m_213877_()) return;
        double remaining = ProjectileTravel.remaining(time, start.m_82554_(contact), motion.m_82553_());
        // Speed scales by velocityTransmission, while the damage factor goes through
        // afterPenetration below.
        Vec3 velocity = motion.m_82490_(BulletRules.velocityTransmission());
        if (DebugTracers.active()) DebugTracers.contact(p, contact, amount, amount * BulletRules.damageTransmission(), motion.m_82553_(), velocity.m_82553_(), false);
        p.getPersistentData().m_128347_(FACTOR, BulletRules.afterPenetration(damageFactor(p)));
        p.m_146884_(contact);
        travel(p, velocity, remaining);
    }

    /**
     * Runs a nested onBulletTick for the remaining tick fraction from the current position, then
     * applies tick-end drag and gravity unless a contact or pending impact took over.
     */
    private static void travel(Projectile p, Vec3 velocity, double time) {
        Vec3 start = p.m_20182_();
        Vec3 end = start.m_82549_(velocity.m_82490_(time));
        // With a negligible remainder, the full velocity is set for the next tick without
        // stepping.
        if (time <= 1.0E-9) {
            p.m_20256_(velocity);
            GlassNetwork.arrowState(p, false);
            return;
        }
        // Ends the bullet once 128 projectiles already have a flight recorded.
        if (FLIGHTS.size() >= 128) { p.m_146870_(); return; }
        // The previous entry is kept so an enclosing travel of the same bullet gets its flight
        // back in finally.
        Flight previous = FLIGHTS.put(p, new Flight(velocity, time));
        try {
            p.m_20256_(velocity.m_82490_(time));
            step.invoke(p);
            // A contact queued during the step is replayed by continueFlight, which also applies
            // the tick-end motion.
            if (continueFlight(p)) return;
            if (!p.m_213877_() && !PaneImpacts.pending(p)) {
                p.m_146884_(end);
                DebugTracers.sample(p);
                float drag = friction.getFloat(p);
                float fall = gravity.getFloat(p);
                if (p.m_20069_()) { drag = 0.4F; fall *= 0.6F; }
                p.m_20256_(velocity.m_82490_(1.0F - drag).m_82520_(0.0, -fall, 0.0));
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            p.m_146870_();
            disable(failure);
        } finally {
            if (previous == null) {
                FLIGHTS.remove(p);
            } else {
                FLIGHTS.put(p, previous);
            }
            if (!p.m_213877_()) GlassNetwork.arrowState(p, PaneImpacts.pending(p));
        }
    }

    /**
     * Only clears active; the registered listener stays and is gated by owns.
     */
    private static void disable(Throwable reason) {
        active = false;
        LoggerFactory.getLogger("pridetec").warn("TaCZ glass adapter disabled: {}; native behavior retained for future shots.", reason.toString());
    }

    private TaczCompat() {}
}
