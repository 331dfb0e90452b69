/*
 * Server-side bullet tracers for operators: a command toggles a player's subscription, and
 * projectile code reports positions and contacts through sample, endpoint, contact and unchanged.
 * Each call extends a per-bullet Path and sends the new segment as a DebugTrace to subscribers
 * nearby. Shared static state is the subscriber set, the Path map keyed by bullet UUID, a per-tick
 * segment budget and a running send counter. tick resets the budget, drops subscribers who left or
 * lost permission, and expires old paths. Whenever no subscriber remains, every path is discarded,
 * so tracking costs nothing while inactive.
 */
package dev.pridetec.forge;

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
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = PrideTec.ID)
public final class DebugTracers {

	/**
	 * Holds the last point sent, the expiry (server counter m_129921_ at creation plus 100), the
	 * segments sent, the current layer, the total length and the last recorded damage.
	 */
	private static final class Path {
		Vec3 last;
		final long expires;
		int points, layer;
		double distance, damage;

		Path(Projectile bullet) {
			this.last = bullet.m_20182_();
			this.expires = bullet.m_20194_().m_129921_() + 100L;
		}
	}

	private static final Set<UUID> subscribers = new HashSet<>();
	private static final Map<UUID, Path> paths = new HashMap<>();
	// Trace packets built in the current server tick, across all bullets.
	private static int budget;
	/**
	 * Counts one per player per segment sent; stop resets budget but leaves this total untouched.
	 */
	private static long packets;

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

	/**
	 * Registers /pridetec debug tracers on|off, restricted by the command source's level-2 check.
	 */
	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("pridetec")
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("debug")
				.then(Commands.m_82127_("tracers")
				.then(Commands.m_82127_("on").executes(context -> subscribe(context.getSource().m_81375_(), true)))
				.then(Commands.m_82127_("off").executes(context -> subscribe(context.getSource().m_81375_(), false))))));
	}

	private static int subscribe(ServerPlayer player, boolean enabled) {
		if (enabled) {
			subscribers.add(player.m_20148_());
		} else {
			// A clear trace (zero points, layer 0, empty label) is sent only to a player who was
			// subscribed, before removal, so turning it off twice sends nothing.
			if (subscribers.contains(player.m_20148_())) {
				GlassNetwork.trace(player, new DebugTrace(Vec3.f_82478_, Vec3.f_82478_, 0, "", true));
			}
			subscribers.remove(player.m_20148_());
			if (!active()) {
				paths.clear();
			}
		}
		player.m_213846_(Component.m_237113_("Bullet tracers " + (enabled ? "on." : "off.")));
		return 1;
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		subscribers.remove(event.getEntity().m_20148_());
		if (!active()) {
			paths.clear();
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		subscribers.clear();
		paths.clear();
		budget = 0;
	}

	/**
	 * Works only in the END phase and only while someone is subscribed. Resetting budget here caps
	 * the segments built per tick at 256. A path created at counter 1000 expires at 1100 and is
	 * removed at 1101.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (!active()) {
			return;
		}
		budget = 0;
		subscribers.removeIf(id -> {
			ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
			return player == null || !player.m_20310_(2);
		});
		if (!active()) {
			paths.clear();
		} else {
			paths.values().removeIf(path -> path.expires < event.getServer().m_129921_());
		}
	}

	public static void sample(Projectile bullet) {
		if (!active() || bullet.m_9236_().m_5776_()) {
			return;
		}
		Path path = path(bullet);
		if (path != null) {
			append(bullet, path, bullet.m_20182_(), "");
		}
	}

	/**
	 * Same as sample, but records the given point instead of the bullet's current position.
	 */
	public static void endpoint(Projectile bullet, Vec3 point) {
		if (!active() || bullet.m_9236_().m_5776_()) {
			return;
		}
		Path path = path(bullet);
		if (path != null) {
			append(bullet, path, point, "");
		}
	}

	/**
	 * Returns null for bullets whose age field f_19797_ is above 100, and refuses to start a new
	 * path once 256 are tracked; a bullet already tracked keeps its path.
	 */
	private static Path path(Projectile bullet) {
		if (bullet.f_19797_ > 100) {
			return null;
		}
		Path path = paths.get(bullet.m_20148_());
		if (path == null) {
			if (paths.size() >= 256) {
				return null;
			}
			path = new Path(bullet);
			paths.put(bullet.m_20148_(), path);
		}
		return path;
	}

	/**
	 * Uses get rather than path, so untracked bullets are ignored. Equal damage and speed on both
	 * sides label the contact "pass", or "stop" if the speed is zero or below.
	 */
	public static void unchanged(Projectile bullet, Vec3 hit, double speed) {
		if (!active() || bullet.m_9236_().m_5776_()) {
			return;
		}
		Path path = paths.get(bullet.m_20148_());
		if (path != null) {
			contact(bullet, hit, path.damage, path.damage, speed, speed, false);
		}
	}

	public static void contact(Projectile bullet, Vec3 hit, double damageBefore, double damageAfter,
			double speedBefore, double speedAfter, boolean held) {
		if (!active() || bullet.m_9236_().m_5776_()) {
			return;
		}
		Path path = path(bullet);
		if (path == null) {
			return;
		}
		path.damage = damageAfter;
		// Example: damage 10 to 7, speed 3 to 2, not held, gives "glass 10.0 -> 7.0 dmg | 3.00 ->
		// 2.00 m/t".
		String mode = held ? "hold"
				: speedAfter <= 0.0 ? "stop"
				: damageBefore == damageAfter && speedBefore == speedAfter ? "pass" : "glass";
		String label = String.format(Locale.ROOT, "%s %.1f -> %.1f dmg | %.2f -> %.2f m/t",
				mode, damageBefore, damageAfter, speedBefore, speedAfter);
		append(bullet, path, hit, label.length() > 160 ? label.substring(0, 160) : label);
		// The layer rises after the append, so the contact segment keeps the old layer and later
		// ones use the new one; the 128 cap matches DebugTrace.read.
		if (!held && speedAfter > 0.0 && (damageAfter < damageBefore || speedAfter < speedBefore)) {
			path.layer = Math.min(128, path.layer + 1);
		}
	}

	private static void append(Projectile bullet, Path path, Vec3 point, String label) {
		double distance = path.last.m_82554_(point);
		// Zero-length segments are kept only when labelled, so a contact at the current point
		// still shows.
		if (!Double.isFinite(distance) || distance < 1.0E-4 && label.isEmpty()) {
			return;
		}
		// Caps per path: 128 sent segments, 256 blocks total, and the expiry.
		if (path.points >= 128 || path.distance + distance > 256.0 || path.expires < bullet.m_20194_().m_129921_()) {
			return;
		}
		// Over budget: advance the path without sending, so the next segment starts here.
		if (budget >= 256) {
			// points is not incremented, so skipped segments count toward the distance cap but not
			// the segment cap.
			path.last = point;
			path.distance += distance;
			return;
		}
		DebugTrace packet = new DebugTrace(path.last, point, path.layer, label, false);
		path.last = point;
		path.distance += distance;
		path.points++;
		budget++;
		// Each subscriber is checked again at send time: online, level-2 permission, same level,
		// within 128 blocks (squared, 16384) of the segment's end.
		for (UUID id : subscribers) {
			ServerPlayer player = bullet.m_20194_().m_6846_().m_11259_(id);
			if (player != null && player.m_20310_(2)
					&& player.m_9236_() == bullet.m_9236_() && player.m_20238_(point) < 128.0 * 128.0) {
				GlassNetwork.trace(player, packet);
				packets++;
			}
		}
	}

	private DebugTracers() {
	}
}
