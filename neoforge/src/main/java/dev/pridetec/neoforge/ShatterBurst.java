/*
 * Carries a glass-shatter effect: a block position, a state id, a direction vector and an axis
 * from 0 to 2. write and read serialise the fields in the same order, so the order of either must
 * not change alone. receiver is a static hook that starts as a no-op.
 */
package dev.pridetec.neoforge;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record ShatterBurst(BlockPos pos, int state, Vec3 direction, int axis) {
    public static Consumer<ShatterBurst> receiver = effect -> {};

    public ShatterBurst {
        // Axis must be 0..2 and direction roughly unit length; 1.01 leaves room for rounding, and
        // non-finite vectors are rejected.
        if (axis < 0 || axis > 2 || !Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() > 1.01) throw new IllegalArgumentException("Invalid shatter effect");
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        buffer.writeVarInt(this.state);
        buffer.writeDouble(this.direction.x);
        buffer.writeDouble(this.direction.y);
        buffer.writeDouble(this.direction.z);
        buffer.writeByte(this.axis);
    }

    public static ShatterBurst read(FriendlyByteBuf buffer) {
        // The axis comes back as an unsigned byte, so values above 2 are rejected by the
        // constructor.
        return new ShatterBurst(buffer.readBlockPos(), buffer.readVarInt(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readUnsignedByte());
    }
}
