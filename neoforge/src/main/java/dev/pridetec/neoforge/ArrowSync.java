package dev.pridetec.neoforge;

import dev.pridetec.neoforge.compat.TaczCompat;
import dev.pridetec.neoforge.mixin.ArrowAccess;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Compact held-projectile state. Only vanilla arrows use the ArrowAccess methods. */
public record ArrowSync(int id, Vec3 position, Vec3 motion, boolean held, boolean grounded) {
    /**
     * grounded is false for anything that is not an AbstractArrow, because only arrows are cast to
     * ArrowAccess.
     */
    public static ArrowSync capture(Projectile projectile, boolean held) {
        return new ArrowSync(projectile.getId(), projectile.position(), projectile.getDeltaMovement(),
                held, projectile instanceof AbstractArrow && ((ArrowAccess) projectile).glass$grounded());
    }

    /**
     * Field order must match read exactly: id, position x/y/z, motion x/y/z, held, grounded.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(id);
        buffer.writeDouble(position.x);
        buffer.writeDouble(position.y);
        buffer.writeDouble(position.z);
        buffer.writeDouble(motion.x);
        buffer.writeDouble(motion.y);
        buffer.writeDouble(motion.z);
        buffer.writeBoolean(held);
        buffer.writeBoolean(grounded);
    }

    public static ArrowSync read(FriendlyByteBuf buffer) {
        return new ArrowSync(buffer.readVarInt(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Null levels, unknown ids and projectiles that are neither arrows nor TaczCompat bullets are
     * ignored. Bullets get only the held flag, position and motion. The held flag is the persistent
     * "pridetec:held" that PaneImpacts.hold reads on the client.
     */
    public void apply(Level level) {
        if (level == null || !(level.getEntity(id) instanceof Projectile projectile)
                || !(projectile instanceof AbstractArrow || TaczCompat.isBullet(projectile))) return;
        projectile.getPersistentData().putBoolean("pridetec:held", held);
        projectile.setPos(position);
        projectile.setDeltaMovement(motion);
        // Shake is set to 7 when grounded and cleared to 0 otherwise.
        if (projectile instanceof AbstractArrow) {
            ((ArrowAccess) projectile).glass$grounded(grounded);
            ((ArrowAccess) projectile).glass$shake(grounded ? 7 : 0);
        }
    }
}
