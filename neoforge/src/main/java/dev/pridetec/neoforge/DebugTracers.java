/*
 * Server-side bullet tracers for operators. The command /pridetec debug tracers on|off adds or
 * removes the caller as a subscriber. While anyone is subscribed, projectile hooks call sample,
 * endpoint, contact and unchanged, which extend a per-bullet Path. append turns each step into a
 * DebugTrace sent to nearby subscribers. tick resets the per-tick send budget and prunes
 * subscribers and expired paths. All state is static and unsynchronised, and it is cleared when
 * the server stops.
 */
package dev.pridetec.neoforge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = PrideTec.ID)
public final class DebugTracers {
    private static final Set<UUID> subscribers = new HashSet<>();
    /**
     * Per-bullet state keyed by projectile UUID; path stops creating new entries once 256 are
     * tracked.
     */
    private static final Map<UUID, Path> paths = new HashMap<>();
    /**
     * Segments sent during the current tick; reset in tick and capped at 256 in append.
     */
    private static int budget;
    /**
     * Running count of packets delivered to players; stop leaves it unchanged.
     */
    private static long packets;

    /**
     * Holds the last point sent, the expiry tick, the number of points sent, the current layer,
     * the total distance, and the damage recorded at the latest contact.
     */
    private static final class Path {
        Vec3 last;
        final long expires;
        int points;
        int layer;
        double distance;
        double damage;

        Path(Projectile bullet) {
            last = bullet.position();
            // Paths expire 100 server ticks after the first time the bullet is seen.
            expires = bullet.getServer().getTickCount() + 100;
        }
    }

    public static boolean active() {
        return !subscribers.isEmpty();
    }

    public static int subscriberCount() {
        return subscribers.size();
    }

    public static int trackedBullets() {
        return paths.size();
    }

    public static long sentPackets() {
        return packets;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("pridetec")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("debug")
                                .then(Commands.literal("tracers")
                                        .then(Commands.literal("on").executes(context ->
                                                subscribe(context.getSource().getPlayerOrException(), true)))
                                        .then(Commands.literal("off").executes(context ->
                                                subscribe(context.getSource().getPlayerOrException(), false))))));
    }

    /**
     * Turning tracers off sends a clear trace only to a player who was subscribed. Once the last
     * subscriber leaves, all paths are dropped. Returns 1 as the command result.
     */
    private static int subscribe(ServerPlayer player, boolean on) {
        if (on) subscribers.add(player.getUUID());
        else {
            if (subscribers.contains(player.getUUID())) {
                GlassNetwork.trace(player, new DebugTrace(Vec3.ZERO, Vec3.ZERO, 0, "", true));
            }
            subscribers.remove(player.getUUID());
            if (!active()) paths.clear();
        }
        player.sendSystemMessage(Component.literal("Bullet tracers " + (on ? "on." : "off.")));
        return 1;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        subscribers.remove(event.getEntity().getUUID());
        // The last subscriber leaving drops all tracked paths.
        if (!active()) paths.clear();
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        subscribers.clear();
        paths.clear();
        budget = 0;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!active()) return;
        // Reset at the end of every server tick, so each tick may send up to 256 segments.
        budget = 0;
        // Drops subscribers who went offline or no longer hold gamemaster permission.
        subscribers.removeIf(id -> {
            var player = event.getServer().getPlayerList().getPlayer(id);
            return player == null || !player.hasPermissions(Commands.LEVEL_GAMEMASTERS);
        });
        if (!active()) paths.clear();
        else paths.values().removeIf(path -> path.expires < event.getServer().getTickCount());
    }

    public static void sample(Projectile bullet) {
        if (!active() || bullet.level().isClientSide()) return;
        var path = path(bullet);
        if (path != null) append(bullet, path, bullet.position(), "");
    }

    public static void endpoint(Projectile bullet, Vec3 impact) {
        if (!active() || bullet.level().isClientSide()) return;
        var path = path(bullet);
        if (path != null) append(bullet, path, impact, "");
    }

    private static Path path(Projectile bullet) {
        // Bullets older than 100 ticks are not traced, and no new path is created while 256 are
        // tracked.
        if (bullet.tickCount > 100) return null;
        var path = paths.get(bullet.getUUID());
        if (path == null) {
            if (paths.size() >= 256) return null;
            path = new Path(bullet);
            paths.put(bullet.getUUID(), path);
        }
        return path;
    }

    /**
     * Records a contact that changed nothing, using the stored damage as both before and after. It
     * only reuses an existing path, whereas contact may create one.
     */
    public static void unchanged(Projectile bullet, Vec3 hit, double speed) {
        if (!active() || bullet.level().isClientSide()) return;
        var path = paths.get(bullet.getUUID());
        if (path != null) {
            contact(bullet, hit, path.damage, path.damage, speed, speed, false);
        }
    }

    public static void contact(
            Projectile bullet,
            Vec3 impact,
            double before,
            double after,
            double speedBefore,
            double speedAfter,
            boolean blocked
    ) {
        if (!active() || bullet.level().isClientSide()) return;
        var path = path(bullet);
        if (path == null) return;
        path.damage = after;
        // Classification in order: blocked gives hold, no remaining speed gives stop, unchanged
        // damage and speed give pass, otherwise glass. Example: 10 to 7 damage at 3 to 2.5 gives
        // "glass 10.0 -> 7.0 dmg | 3.00 -> 2.50 m/t".
        String result = blocked ? "hold"
                : speedAfter <= 0 ? "stop"
                : before == after && speedBefore == speedAfter ? "pass"
                : "glass";
        String label = String.format(Locale.ROOT,
                "%s %.1f -> %.1f dmg | %.2f -> %.2f m/t",
                result, before, after, speedBefore, speedAfter);
        append(bullet, path, impact, label.length() > 160 ? label.substring(0, 160) : label);
        // The layer goes up only when the bullet keeps moving but lost damage or speed. It is
        // capped at 128, the highest value DebugTrace.read accepts.
        if (!blocked && speedAfter > 0 && (after < before || speedAfter < speedBefore)) {
            path.layer = Math.min(128, path.layer + 1);
        }
    }

    private static void append(Projectile bullet, Path path, Vec3 to, String label) {
        double length = path.last.distanceTo(to);
        // Skips non-finite lengths, and moves under 1e-4 that carry no label; a labelled contact
        // at the same point is still sent.
        if (!Double.isFinite(length) || length < 1.0E-4 && label.isEmpty()) return;
        // Each path is limited to 128 sent points, 256 blocks of total distance, and its expiry
        // tick.
        if (path.points >= 128 || path.distance + length > 256.0
                || path.expires < bullet.getServer().getTickCount()) return;
        // Per-tick packet budget spent: advance the path without sending
        if (budget >= 256) {
            path.last = to;
            path.distance += length;
            return;
        }
        // The packet is built before last changes, so it spans from the previous point to the new
        // one.
        var packet = new DebugTrace(path.last, to, path.layer, label, false);
        path.last = to;
        path.distance += length;
        path.points++;
        budget++;
        for (var id : subscribers) {
            var player = bullet.getServer().getPlayerList().getPlayer(id);
            // Delivered only to subscribers who still hold permission, are in the bullet's level,
            // and are within 128 blocks of the new point (16384 is 128 squared).
            if (player != null && player.hasPermissions(Commands.LEVEL_GAMEMASTERS)
                    && player.level() == bullet.level()
                    && player.distanceToSqr(to) < 16384.0) {
                GlassNetwork.trace(player, packet);
                packets++;
            }
        }
    }

    private DebugTracers() {}
}
