/*
 * Builds and caches a flat float array of crack and rim line segments for each glass visual, and
 * also serves as the block entity renderer for glass data. prepare hands the build to the shared
 * GeometryWork cache keyed by the visual, so repeat requests share one future. lines reads that
 * future without waiting. build has two paths: one walks the faces of a GlassVolume, the other
 * walks the two bar axes of a pane-like block state. Both feed add, which writes ten floats per
 * segment. The static counters and visible are read from outside, and flush counts frames.
 */
package dev.pridetec.forge.client;

import dev.pridetec.core.FractureEdges;
import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.Polygons;
import dev.pridetec.forge.GlassData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Packs crack and rim lines of a glass block into a flat float array. */
public final class CrackOverlay implements BlockEntityRenderer<GlassData> {
    /**
     * Cache of finished or pending builds, keyed by visual and shared by every caller; clear
     * empties it.
     */
    private static final GeometryWork<GlassData.Visual, float[]> meshes =
            new GeometryWork<>(1024, GeometryWork.WORKER);
    /**
     * Incremented once per completed build, so repeat requests served from the cache do not count.
     */
    private static final AtomicLong builds = new AtomicLong();
    private static final float[] EMPTY = new float[0];
    /**
     * Plain static long bumped by flush and read by frames, with no synchronisation.
     */
    private static long frames;

    public static void clear() {
        meshes.clear();
    }

    static CompletableFuture<float[]> prepare(GlassData.Visual visual) {
        // Uses cause id 0 when no timing cause is known.
        return prepare(visual, 0L);
    }

    /** Builds the line array through the shared geometry worker, timing the build under the given id. */
    static CompletableFuture<float[]> prepare(GlassData.Visual visual, long causeId) {
        // The supplier runs only when the cache has no entry for this visual; the finally block
        // closes the timing stamp even when build throws.
        return meshes.get(visual, () -> {
            ImpactMetrics.Stamp timing = ImpactMetrics.begin(causeId, "client", "cracks");
            try {
                return build(visual);
            } finally {
                ImpactMetrics.end(timing);
            }
        });
    }

    /** Reads only already-finished work; unfinished or failed builds yield no lines. */
    static float[] lines(GlassData.Visual visual) {
        try {
            // getNow returns EMPTY while the build is pending, and throws CompletionException if
            // it failed, which is caught below.
            return prepare(visual).getNow(EMPTY);
        } catch (CompletionException failed) {
            return EMPTY;
        }
    }

    public static long allocatedBytes() {
        return 0;
    }

    public static long renderCalls() {
        return 0;
    }

    public static long frames() {
        return frames;
    }

    public static long drawNanos() {
        return 0;
    }

    public static long meshBuilds() {
        return builds.get();
    }

    @Override
    public int m_142163_() {
        return 10;
    }

    /** Squared distance check: true within 10 blocks of the block centre. */
    public static boolean withinViewDistance(net.minecraft.core.BlockPos pos, net.minecraft.world.phys.Vec3 camera) {
        // For example, a camera offset (6, 8, 0) from the centre gives 36 + 64 = 100, which is not
        // below 100, so the block counts as out of range.
        double dx = camera.f_82479_ - (pos.m_123341_() + 0.5);
        double dy = camera.f_82480_ - (pos.m_123342_() + 0.5);
        double dz = camera.f_82481_ - (pos.m_123343_() + 0.5);
        return dx * dx + dy * dy + dz * dz < 100.0;
    }

    /** Hides glass drawn by this renderer beyond its view distance, then applies frustum culling. */
    public static boolean visible(net.minecraft.client.renderer.culling.Frustum frustum, net.minecraft.world.phys.AABB bounds) {
        if (bounds instanceof GlassData.RenderBounds glassBounds) {
            net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher dispatcher =
                    net.minecraft.client.Minecraft.m_91087_().m_167982_();
            // The distance cut only applies when the dispatcher has a camera value set and
            // resolves this owner's renderer to CrackOverlay; otherwise only the frustum decides.
            if (dispatcher.f_112249_ != null
                    && dispatcher.m_112265_(glassBounds.owner) instanceof CrackOverlay
                    && !withinViewDistance(glassBounds.owner.m_58899_(), dispatcher.f_112249_.m_90583_())) {
                return false;
            }
        }
        return frustum.m_113029_(bounds);
    }

    private static float[] build(GlassData.Visual visual) {
        List<Float> lines = new ArrayList<>();
        // With a volume, each face emits its cracks and then its clipped rims; faces at depth 0
        // point outward with sign -1, and all others with +1.
        if (visual.volume() != null) {
            for (GlassVolume.Face side : GlassVolume.Face.values()) {
                add(lines, visual.volume().cracks(side), side.axis, side.depth, side.depth == 0 ? -1 : 1, false);
                add(lines, FractureEdges.rims(visual.volume().clipFace(side, Polygons.UNIT)), side.axis,
                        side.depth, side.depth == 0 ? -1 : 1, true);
            }
        } else {
            // Without a volume, each of the two axes is treated as a bar of the pane, built from
            // the original block state's connection properties.
            for (int axis = 0; axis < 2; axis++) {
                boolean alongX = axis == 0;
                BlockState state = visual.original();
                boolean low = state.m_61143_(alongX ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
                boolean high = state.m_61143_(alongX ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
                // An axis with neither side connected is skipped, except the X axis when the other
                // axis is also unconnected, so an isolated post still gets X lines.
                if (!low && !high && !(alongX && !state.m_61143_(IronBarsBlock.f_52309_)
                        && !state.m_61143_(IronBarsBlock.f_52311_))) continue;
                // Uses the main glass state when this axis matches the visual's own orientation,
                // and the cross glass state otherwise.
                GlassState glass = alongX == visual.alongX() ? visual.glass() : visual.crossGlass();
                // The bar spans 0.4375 to 0.5625 across, widened to 0 or 1 on a connected side;
                // for example, low connected only gives 0 to 0.5625. Its height is always 0 to 1.
                List<Polygons.P> bar = List.of(new Polygons.P(low ? 0 : 0.4375, 0), new Polygons.P(high ? 1 : 0.5625, 0),
                        new Polygons.P(high ? 1 : 0.5625, 1), new Polygons.P(low ? 0 : 0.4375, 1));
                // Emits both faces of the bar (depth 0.4375 with sign -1, and 0.5625 with sign
                // +1), with cracks (kind 0) before rims (kind 1). Segments wholly outside the bar
                // are dropped.
                for (int side = 0; side < 2; side++)
                for (int kind = 0; kind < 2; kind++) {
                    List<GlassState.Line> clipped = new ArrayList<>();
                    for (GlassState.Line edge : kind == 0 ? glass.cracks() : FractureEdges.rims(glass)) {
                        GlassState.Line part = Polygons.clip(edge, bar);
                        if (part != null) clipped.add(part);
                    }
                    add(lines, clipped, alongX ? 2 : 0, side == 0 ? 0.4375 : 0.5625, side == 0 ? -1 : 1, kind == 1);
                }
            }
        }
        // Unboxes into a primitive array; its length is always ten times the segment count.
        float[] out = new float[lines.size()];
        for (int i = 0; i < out.length; i++) out[i] = lines.get(i);
        builds.incrementAndGet();
        return out;
    }

    private static void add(List<Float> out, List<GlassState.Line> lines, int axis, double depth,
                            int faceSign, boolean rim) {
        // Per segment, in order: end A x,y; end B x,y; strength at A and B; rim flag; axis; depth;
        // face sign.
        for (GlassState.Line line : lines) {
            out.add((float) line.a().x());
            out.add((float) line.a().y());
            out.add((float) line.b().x());
            out.add((float) line.b().y());
            out.add((float) line.strengthA());
            out.add((float) line.strengthB());
            out.add(rim ? 1f : 0f);
            out.add((float) axis);
            out.add((float) (depth + faceSign * 0.0008));
            out.add((float) faceSign);
        }
    }

    @Override
    public void m_6922_(GlassData data, float partial, com.mojang.blaze3d.vertex.PoseStack pose,
                        net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay) {
    }

    /** Only counts the frame. */
    public static void flush(org.joml.Matrix4f matrix) {
        // Static and unsynchronised; expected to be called from one thread.
        frames++;
    }
}
