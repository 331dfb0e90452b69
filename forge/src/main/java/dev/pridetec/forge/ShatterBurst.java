/*
 * Carries one shatter effect over a network buffer, with write and read in the same field order,
 * and hands received bursts to a replaceable receiver.
 */
package dev.pridetec.forge;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record ShatterBurst(BlockPos pos, int state, Vec3 direction, int axis) {
    /**
     * Does nothing until some other code assigns a handler.
     */
    public static Consumer<ShatterBurst> receiver = burst -> { };

    public ShatterBurst {
        // read passes through this check too, so malformed buffer data throws instead of creating
        // a burst.
        if (axis < 0 || axis > 2 || !Double.isFinite(direction.m_82556_()) || direction.m_82556_() > 1.01) throw new IllegalArgumentException("Invalid shatter effect");
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(state);
        buf.writeDouble(direction.f_82479_);
        buf.writeDouble(direction.f_82480_);
        buf.writeDouble(direction.f_82481_);
        // The axis fits in one byte because the constructor limits it to 0 through 2.
        buf.writeByte(axis);
    }

    public static ShatterBurst read(FriendlyByteBuf buf) {
        return new ShatterBurst(buf.m_130135_(), buf.m_130242_(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readUnsignedByte());
    }
}
