/*
 * Network message for one tracer segment, from one point to another, with a layer number, a label
 * and a clear flag. write and read must keep the same field order: six doubles, a varint layer, a
 * label of at most 160 characters, and a boolean. read rejects values outside the accepted ranges.
 * receiver is a static, replaceable handler that discards messages by default.
 */
package dev.pridetec.neoforge;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record DebugTrace(Vec3 from, Vec3 to, int layer, String label, boolean clear) {
    /**
     * Replaceable hook for received traces; by default it ignores them.
     */
    public static Consumer<DebugTrace> receiver = ignored -> {};

    public void write(FriendlyByteBuf buffer) {
        buffer.writeDouble(from.x);
        buffer.writeDouble(from.y);
        buffer.writeDouble(from.z);
        buffer.writeDouble(to.x);
        buffer.writeDouble(to.y);
        buffer.writeDouble(to.z);
        buffer.writeVarInt(layer);
        buffer.writeUtf(label, 160);
        buffer.writeBoolean(clear);
    }

    public static DebugTrace read(FriendlyByteBuf buffer) {
        var from = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        var to = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        int layer = buffer.readVarInt();
        String label = buffer.readUtf(160);
        boolean clear = buffer.readBoolean();
        // Rejects non-finite endpoints, segments longer than 256 blocks (65536 is 256 squared),
        // and layers outside 0..128.
        if (!finite(from) || !finite(to) || from.distanceToSqr(to) > 65536
                || layer < 0 || layer > 128) throw new IllegalArgumentException("Invalid debug trace");
        return new DebugTrace(from, to, layer, label, clear);
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x)
                && Double.isFinite(point.y)
                && Double.isFinite(point.z);
    }
}
