/*
 * A debug line segment with a layer, a label and a clear flag, sent from server to client. read
 * rejects malformed segments by throwing, and receiver is a replaceable static handler.
 */
package dev.pridetec.forge;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record DebugTrace(Vec3 from, Vec3 to, int layer, String label, boolean clear) {

	/**
	 * Starts as a no-op, so passing a trace to it before another handler is assigned does nothing.
	 */
	public static Consumer<DebugTrace> receiver = packet -> {};

	public void write(FriendlyByteBuf b) {
		b.writeDouble(this.from.f_82479_); b.writeDouble(this.from.f_82480_); b.writeDouble(this.from.f_82481_);
		b.writeDouble(this.to.f_82479_); b.writeDouble(this.to.f_82480_); b.writeDouble(this.to.f_82481_);
		// The 160-character label limit matches the one read enforces.
		b.m_130130_(this.layer); b.m_130072_(this.label, 160); b.writeBoolean(this.clear);
	}

	public static DebugTrace read(FriendlyByteBuf b) {
		Vec3 from = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
		Vec3 to = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
		int layer = b.m_130242_();
		String label = b.m_130136_(160);
		boolean clear = b.readBoolean();
		// Rejects NaN or infinite coordinates, segments longer than 256 blocks (compared squared,
		// 65536, so no square root) and layers outside 0..128.
		if (!finite(from) || !finite(to) || from.m_82557_(to) > 256.0 * 256.0 || layer < 0 || layer > 128) {
			throw new IllegalArgumentException("Invalid debug trace");
		}
		return new DebugTrace(from, to, layer, label, clear);
	}

	private static boolean finite(Vec3 point) {
		return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
	}
}
