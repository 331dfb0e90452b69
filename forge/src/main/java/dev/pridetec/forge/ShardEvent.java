/*
 * Carries the shards broken off one glass block by an impact, sent over the network as a block
 * state id, impact id, tick, impulse and a list of polygon shapes. create builds the shapes from
 * the before and after visuals with ShardBurstGeometry, using a volume for solid glass or up to
 * two plane faces for panes. It returns null when nothing remains or no shape results. write and
 * read mirror each other field for field, and both paths pass through the compact constructor's
 * checks.
 */
package dev.pridetec.forge;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shards broken off a glass block, as sent over the network.
 */
public record ShardEvent(BlockPos pos, int state, long impactId, long serverTick, Vec3 impulse,
        List<ShardBurstGeometry.Shape> shapes) {
    /**
     * A static hook shared by all events; assigning it replaces the previous consumer. It defaults
     * to a no-op.
     */
    public static Consumer<ShardEvent> receiver = event -> {};

    public ShardEvent {
        // Rejects negative state ids, non-finite impulses, impulses whose m_82556_ exceeds 1.01,
        // and shape lists longer than MAX_SHARDS.
        if (state < 0 || !Double.isFinite(impulse.m_82556_()) || impulse.m_82556_() > 1.01
                || shapes.size() > ShardBurstGeometry.MAX_SHARDS) {
            throw new IllegalArgumentException("Invalid shard event");
        }
        pos = pos.m_7949_();
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list never reach
        // the event, and null shapes throw.
        shapes = List.copyOf(shapes);
    }

    public static ShardEvent create(BlockPos pos, GlassData.Visual before,
            GlassData.Visual after, long impactId, Vec3 impulse, long serverTick) {
        ArrayList<ShardBurstGeometry.Shape> shapes = new ArrayList<>();
        if (after.volume() != null) {
            // A volume with at most 1e-10 remaining counts as fully destroyed and yields no event;
            // a missing before volume is treated as pristine.
            if (after.volume().remainingVolume() <= 1.0e-10) return null;
            shapes.addAll(ShardBurstGeometry.cube(before.volume() == null
                ? GlassVolume.pristine() : before.volume(), after.volume()));
        } else {
            if (after.glass().remainingArea() + after.crossGlass().remainingArea() <= 1.0e-10) return null;
            BlockState state = after.original();
            // Pass 0 handles the face whose run uses the f_52312_ and f_52310_ arms, and pass 1
            // handles the face using the f_52309_ and f_52311_ arms.
            for (int axis = 0; axis < 2; axis++) {
                boolean xPlane = axis == 0;
                boolean low = state.m_61143_(xPlane ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
                boolean high = state.m_61143_(xPlane ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
                // Bare posts still contribute their X-plane face.
                if (!low && !high && (!xPlane || state.m_61143_(IronBarsBlock.f_52309_) || state.m_61143_(IronBarsBlock.f_52311_))) continue;
                double depth = 0.5;
                // glass and crossGlass swap roles with alongX, so each visual's matching set is
                // chosen per plane. The extent runs from 0.4375 to 0.5625, widening to 0 or 1 on
                // sides that have arms.
                shapes.addAll(ShardBurstGeometry.pane(
                    xPlane == before.alongX() ? before.glass() : before.crossGlass(),
                    xPlane == after.alongX() ? after.glass() : after.crossGlass(),
                    xPlane ? 2 : 0, low ? 0 : depth - .0625, high ? 1 : depth + .0625));
            }
        }
        if (shapes.isEmpty()) return null;
        // Impulse components are rounded to multiples of 1/4096; for example, 0.3 becomes
        // 1229/4096, about 0.300049.
        Vec3 quantized = new Vec3(Math.rint(impulse.f_82479_ * 4096) / 4096,
            Math.rint(impulse.f_82480_ * 4096) / 4096, Math.rint(impulse.f_82481_ * 4096) / 4096);
        return new ShardEvent(pos, Block.m_49956_(after.original()), impactId, serverTick, quantized,
            ShardBurstGeometry.select(shapes));
    }

    /**
     * Field order must match read exactly, including the per-shape axis, depth, vertex count and
     * x/y pairs.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.m_130064_(pos);
        buffer.m_130130_(state);
        buffer.writeLong(impactId);
        buffer.writeLong(serverTick);
        buffer.writeDouble(impulse.f_82479_);
        buffer.writeDouble(impulse.f_82480_);
        buffer.writeDouble(impulse.f_82481_);
        buffer.m_130130_(shapes.size());
        for (ShardBurstGeometry.Shape shape : shapes) {
            // The axis is written as a single byte and read back unsigned, so only values 0 to 255
            // survive the round trip.
            buffer.writeByte(shape.axis());
            buffer.writeDouble(shape.depth());
            buffer.m_130130_(shape.polygon().size());
            for (Polygons.P point : shape.polygon()) {
                buffer.writeDouble(point.x());
                buffer.writeDouble(point.y());
            }
        }
    }

    public static ShardEvent read(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        int state = buffer.m_130242_();
        long impactId = buffer.readLong();
        long serverTick = buffer.readLong();
        Vec3 impulse = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        int shapeCount = buffer.m_130242_();
        // The count is bounded before any shape is read, so a corrupt count throws instead of
        // driving a long loop.
        if (shapeCount < 0 || shapeCount > ShardBurstGeometry.MAX_SHARDS) throw new IllegalArgumentException("Invalid shard count");
        ArrayList<ShardBurstGeometry.Shape> shapes = new ArrayList<>();
        for (int i = 0; i < shapeCount; i++) {
            int axis = buffer.readUnsignedByte();
            double depth = buffer.readDouble();
            int vertices = buffer.m_130242_();
            // Each polygon needs between 3 and MAX_VERTICES vertices.
            if (vertices < 3 || vertices > ShardBurstGeometry.MAX_VERTICES) throw new IllegalArgumentException("Invalid shard vertices");
            ArrayList<Polygons.P> polygon = new ArrayList<>();
            for (int vertex = 0; vertex < vertices; vertex++) {
                polygon.add(new Polygons.P(buffer.readDouble(), buffer.readDouble()));
            }
            shapes.add(new ShardBurstGeometry.Shape(polygon, axis, depth));
        }
        // Building through the constructor reapplies the state, impulse and shape-count checks to
        // received data.
        return new ShardEvent(pos, state, impactId, serverTick, impulse, shapes);
    }
}
