/*
 * Captures a projectile's entity id, position, motion and held/grounded flags, carries them
 * through a packet buffer, and applies them to the entity with that id in a level. capture builds
 * the record on the sending side, write and read must keep one field order, and apply writes the
 * values back onto an arrow or a TaczCompat bullet.
 */
package dev.pridetec.forge;

import dev.pridetec.forge.compat.TaczCompat;
import dev.pridetec.forge.mixin.ArrowAccess;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Compact held-projectile state. Only vanilla arrows use the ArrowAccess methods. */
public record ArrowSync(int id, Vec3 position, Vec3 motion, boolean held, boolean grounded) {

	/**
	 * Only AbstractArrow instances are read through ArrowAccess; the instanceof test runs first,
	 * so any other projectile gets grounded false and is never cast.
	 */
	public static ArrowSync capture(Projectile projectile, boolean held) {
		return new ArrowSync(projectile.m_19879_(), projectile.m_20182_(), projectile.m_20184_(),
				held, projectile instanceof AbstractArrow && ((ArrowAccess) projectile).glass$grounded());
	}

	/**
	 * The order here is the wire format: varint id, three position doubles, three motion doubles,
	 * held, grounded. Any change must be mirrored in read.
	 */
	public void write(FriendlyByteBuf b) {
		b.m_130130_(this.id);
		b.writeDouble(this.position.f_82479_);
		b.writeDouble(this.position.f_82480_);
		b.writeDouble(this.position.f_82481_);
		b.writeDouble(this.motion.f_82479_);
		b.writeDouble(this.motion.f_82480_);
		b.writeDouble(this.motion.f_82481_);
		b.writeBoolean(this.held);
		b.writeBoolean(this.grounded);
	}

	/**
	 * Java evaluates constructor arguments left to right, so the six doubles and two booleans are
	 * consumed in exactly the order write produced them.
	 */
	public static ArrowSync read(FriendlyByteBuf b) {
		return new ArrowSync(b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean(), b.readBoolean());
	}

	/**
	 * Does nothing for a null level, an id that does not resolve to a Projectile, or a projectile
	 * that is neither an AbstractArrow nor accepted by TaczCompat.isBullet.
	 */
	public void apply(Level level) {
		if (level == null || !(level.m_6815_(this.id) instanceof Projectile projectile)
				|| !(projectile instanceof AbstractArrow || TaczCompat.isBullet(projectile))) {
			return;
		}
		projectile.getPersistentData().m_128379_("pridetec:held", this.held);
		projectile.m_146884_(this.position);
		projectile.m_20256_(this.motion);
		// Grounded state and shake exist only on arrows through ArrowAccess, so bullets get just
		// the held flag, position and motion; shake is set to 7 when grounded and 0 otherwise.
		if (projectile instanceof AbstractArrow) {
			((ArrowAccess) projectile).glass$grounded(this.grounded);
			((ArrowAccess) projectile).glass$shake(this.grounded ? 7 : 0);
		}
	}
}
