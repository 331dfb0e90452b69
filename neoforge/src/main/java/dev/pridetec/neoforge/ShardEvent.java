/*
 * Describes the shards that break off one glass block in a single impact, and carries them as a
 * compact network message. create compares the block's glass before and after the hit, then builds
 * shard shapes for a full volume or for each arm run of a pane. It drops impacts that destroy
 * everything or produce nothing, and rounds the impulse before building the record. write and read
 * serialize the fields in the same order, and read checks counts before allocating. The canonical
 * constructor applies the same limits to every instance, including decoded ones.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.Polygons;
import dev.pridetec.core.ShardBurstGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.phys.Vec3;

public record ShardEvent(BlockPos pos, int state, long impactId, long serverTick,
		Vec3 impulse, List<ShardBurstGeometry.Shape> shapes) {
	/**
	 * Handler for decoded events. It does nothing until replaced.
	 */
	public static Consumer<ShardEvent> receiver = event -> {};
	public ShardEvent {
		// The impulse must be finite with squared length at most 1.01, which is about unit length.
		// The shape count is capped at MAX_SHARDS.
		if (state < 0 || !Double.isFinite(impulse.lengthSqr()) || impulse.lengthSqr() > 1.01 || shapes.size() > ShardBurstGeometry.MAX_SHARDS)
			throw new IllegalArgumentException("Invalid shard event");
		pos = pos.immutable();
		// Stores an unmodifiable copy, so later changes to the caller's list do not affect the
		// event.
		shapes = List.copyOf(shapes);
	}

	public static ShardEvent create(BlockPos pos, GlassData.Visual before,
									GlassData.Visual after, long impactId, Vec3 impulse, long serverTick) {
		var shapes = new ArrayList<ShardBurstGeometry.Shape>();
		if (after.volume() != null) {
			// Returns null when nothing (1e-10 or less) is left, so a fully destroyed block
			// produces no shard event.
			if (after.volume().remainingVolume() <= 1e-10) return null;
			shapes.addAll(ShardBurstGeometry.cube(before.volume() == null ? GlassVolume.pristine() : before.volume(), after.volume()));
		} else {
			if (after.glass().remainingArea() + after.crossGlass().remainingArea() <= 1e-10) return null;
			var state = after.original();
			// Pass 0 handles the west–east run (shape axis 2), and pass 1 handles the north–south
			// run (axis 0). A run with no arms is skipped, except that a lone post is treated as
			// an X run.
			for (int i = 0; i < 2; i++) {
				boolean x = i == 0;
				boolean negative = state.getValue(x ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
				boolean positive = state.getValue(x ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
				if (!negative && !positive && !(x && !state.getValue(IronBarsBlock.NORTH) && !state.getValue(IronBarsBlock.SOUTH))) continue;
				// Picks the glass or crossGlass layer that matches each pass's run, using the
				// alongX of before and after separately. The extent bounds are 0 or 0.4375 up to 1
				// or 0.5625, depending on which arms exist.
				shapes.addAll(ShardBurstGeometry.pane(x == before.alongX() ? before.glass() : before.crossGlass(),
						x == after.alongX() ? after.glass() : after.crossGlass(),
						x ? 2 : 0, negative ? 0.0 : 0.4375, positive ? 1.0 : 0.5625));
			}
		}
		if (shapes.isEmpty()) return null;
		// Rounds each component to a multiple of 1/4096. For example, 0.3 becomes
		// rint(1228.8)/4096, which is 1229/4096 = 0.300048828125.
		Vec3 quantizedImpulse = new Vec3(
				Math.rint(impulse.x * 4096.0) / 4096.0,
				Math.rint(impulse.y * 4096.0) / 4096.0,
				Math.rint(impulse.z * 4096.0) / 4096.0);
		return new ShardEvent(pos, Block.getId(after.original()), impactId, serverTick, quantizedImpulse,
				ShardBurstGeometry.select(shapes));
	}

	/**
	 * Field order must match read exactly, and each shape is written as axis byte, depth, vertex
	 * count, then x and y pairs.
	 */
	public void write(FriendlyByteBuf b) {
		b.writeBlockPos(pos);
		b.writeVarInt(state);
		b.writeLong(impactId);
		b.writeLong(serverTick);
		b.writeDouble(impulse.x);
		b.writeDouble(impulse.y);
		b.writeDouble(impulse.z);
		b.writeVarInt(shapes.size());
		for (var shape : shapes) {
			b.writeByte(shape.axis());
			b.writeDouble(shape.depth());
			b.writeVarInt(shape.polygon().size());
			for (var p : shape.polygon()) {
				b.writeDouble(p.x());
				b.writeDouble(p.y());
			}
		}
	}

	public static ShardEvent read(FriendlyByteBuf b) {
		var pos = b.readBlockPos();
		var state = b.readVarInt();
		var impactId = b.readLong();
		var serverTick = b.readLong();
		var impulse = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
		int count = b.readVarInt();
		// Rejects a bad count before the loop, so a corrupt length cannot drive a large
		// allocation.
		if (count < 0 || count > ShardBurstGeometry.MAX_SHARDS) throw new IllegalArgumentException("Invalid shard count");
		var shapes = new ArrayList<ShardBurstGeometry.Shape>();
		for (int i = 0; i < count; i++) {
			int axis = b.readUnsignedByte();
			double depth = b.readDouble();
			int vertices = b.readVarInt();
			// Each polygon must have between 3 and MAX_VERTICES points.
			if (vertices < 3 || vertices > ShardBurstGeometry.MAX_VERTICES) throw new IllegalArgumentException("Invalid shard vertices");
			var polygon = new ArrayList<Polygons.P>();
			for (int v = 0; v < vertices; v++) polygon.add(new Polygons.P(b.readDouble(), b.readDouble()));
			shapes.add(new ShardBurstGeometry.Shape(polygon, axis, depth));
		}
		// The constructor repeats the state, impulse and count checks on the decoded values.
		return new ShardEvent(pos, state, impactId, serverTick, impulse, shapes);
	}
}
