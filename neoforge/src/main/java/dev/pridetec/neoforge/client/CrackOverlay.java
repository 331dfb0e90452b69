/*
 * Builds crack line meshes for glass as flat float arrays and caches them in a shared GeometryWork
 * keyed by the Visual snapshot, with builds run on GeometryWork.WORKER. prepare starts or reuses a
 * build and wraps it in an ImpactMetrics stamp. lines polls that future without blocking. build
 * walks either the faces of a glass volume or, when there is no volume, the two pane planes of the
 * original block state, and add packs each line segment into the array. render draws nothing, and
 * flush only counts frames for the static counters.
 */
package dev.pridetec.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridetec.core.FractureEdges;
import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.Polygons;
import dev.pridetec.neoforge.GlassData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Block entity renderer for glass data. Crack line meshes are built
 * asynchronously; the render call itself draws nothing.
 */
public final class CrackOverlay implements BlockEntityRenderer<GlassData> {
    /**
     * Shared by every renderer instance; emptied through clear() on each model bake and on client
     * level unload.
     */
    private static final GeometryWork<GlassData.Visual, float[]> meshes =
            new GeometryWork<>(1024, GeometryWork.WORKER);
    private static final AtomicLong builds = new AtomicLong();
    /**
     * One shared zero-length result, so pending or failed lookups allocate nothing.
     */
    private static final float[] EMPTY = new float[0];
    /**
     * Incremented only by flush, which GlassOverlayPass calls once per AFTER_BLOCK_ENTITIES stage.
     */
    private static long frames;
    public static void clear() { meshes.clear(); }
    /**
     * Prepares crack lines for the exact occupancy in a consistent state snapshot,
     * built on the geometry worker.
     */
    static CompletableFuture<float[]> prepare(GlassData.Visual view) { return prepare(view, 0); }
    /**
     * The id goes only to the metrics stamp; the one-argument overload passes 0. GlassModels
     * chains this future before the pane mesh.
     */
    static CompletableFuture<float[]> prepare(GlassData.Visual view, long id) {
        return meshes.get(view, () -> {
            // The metrics stamp is closed even when build() throws.
            var stamp = ImpactMetrics.begin(id, "client", "cracks");
            try { return build(view); } finally { ImpactMetrics.end(stamp); }
        });
    }
    /** Returns only a completed mesh, or an empty one while it is pending or failed. */
    static float[] lines(GlassData.Visual view) {
        // getNow gives EMPTY while the build is running; a build that threw surfaces here as
        // CompletionException and is also mapped to EMPTY.
        try { return prepare(view).getNow(EMPTY); } catch (CompletionException failed) { return EMPTY; }
    }
    public static long allocatedBytes() { return 0; }
    public static long renderCalls() { return 0; }
    public static long frames() { return frames; }
    public static long drawNanos() { return 0; }
    public static long meshBuilds() { return builds.get(); }

    @Override public int getViewDistance() { return 10; }
    /**
     * Compares squared distance from the block centre with 100, i.e. a 10-block sphere matching
     * getViewDistance. An eye offset of (6, 8, 0) gives exactly 100 and is out of range.
     */
    public static boolean withinViewDistance(BlockPos pos, Vec3 eye) {
        double dx = eye.x - (pos.getX() + 0.5), dy = eye.y - (pos.getY() + 0.5),
                dz = eye.z - (pos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz < 100;
    }

    /**
     * Returns ten floats per segment in add's layout and counts one mesh build per call, including
     * builds that produce no segments.
     */
    private static float[] build(GlassData.Visual visual) {
        List<Float> out = new ArrayList<>();
        if (visual.volume() != null) {
            for (GlassVolume.Face face : GlassVolume.Face.values()) {
                // The face at depth 0 gets normal -1 and the other face +1. The face outline
                // clipped to the unit square supplies rim edges, flagged with rim = true.
                add(out, visual.volume().cracks(face), face.axis, face.depth,
                        face.depth == 0 ? -1 : 1, false);
                add(out, FractureEdges.rims(visual.volume().clipFace(face, Polygons.UNIT)),
                        face.axis, face.depth, face.depth == 0 ? -1 : 1, true);
            }
        } else {
            // p = 0 is the plane running along X, which uses the WEST/EAST arms. p = 1 runs along
            // Z and uses NORTH/SOUTH.
            for (int p = 0; p < 2; p++) {
                boolean x = p == 0; BlockState state = visual.original();
                boolean low = state.getValue(x ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
                boolean high = state.getValue(x ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
                // The X plane is also drawn when neither north nor south connects. A pane with no
                // connections therefore still shows its centre post on the X plane.
                if (low || high || x && !state.getValue(IronBarsBlock.NORTH) && !state.getValue(IronBarsBlock.SOUTH)) {
                    // The plane matching visual.alongX() uses the main glass state, and the other
                    // plane uses crossGlass.
                    var glass = x == visual.alongX() ? visual.glass() : visual.crossGlass();
                    // Each side reaches the block edge (0 or 1) when its arm connects. Otherwise
                    // it stops at the 0.4375–0.5625 centre post.
                    var outline = List.of(new Polygons.P(low ? 0 : 0.4375, 0),
                            new Polygons.P(high ? 1 : 0.5625, 0),
                            new Polygons.P(high ? 1 : 0.5625, 1),
                            new Polygons.P(low ? 0 : 0.4375, 1));
                    // Cracks (group 0) and rims (group 1) on both pane faces, clipped to the pane outline.
                    for (int front = 0; front < 2; front++) for (int group = 0; group < 2; group++) {
                        List<GlassState.Line> clipped = new ArrayList<>();
                        for (var line : group == 0 ? glass.cracks() : FractureEdges.rims(glass)) {
                            var inside = Polygons.clip(line, outline);
                            if (inside != null) clipped.add(inside);
                        }
                        // Axis 2 marks the X-running plane and axis 0 the Z-running plane. The two
                        // faces sit at the post's thickness bounds, facing -1 and +1.
                        add(out, clipped, x ? 2 : 0, front == 0 ? 0.4375 : 0.5625,
                                front == 0 ? -1 : 1, group == 1);
                    }
                }
            }
        }
        // Unboxes the Float list into the primitive array that callers receive.
        float[] result = new float[out.size()]; for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        builds.incrementAndGet(); return result;
    }

    /**
     * Per segment: a.x, a.y, b.x, b.y, strengthA, strengthB, rim flag, axis, depth, normal. Depth
     * is pushed 0.0008 outward along the normal, so depth 0.4375 with normal -1 stores 0.4367.
     */
    private static void add(List<Float> out, List<GlassState.Line> lines, int axis,
                            double depth, int normal, boolean rim) {
        for (var line : lines) {
            out.add((float) line.a().x()); out.add((float) line.a().y());
            out.add((float) line.b().x()); out.add((float) line.b().y());
            out.add((float) line.strengthA()); out.add((float) line.strengthB());
            out.add(rim ? 1f : 0f); out.add((float) axis);
            out.add((float) (depth + normal * 0.0008)); out.add((float) normal);
        }
    }

    @Override public void render(GlassData data, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {}

    /**
     * Only advances the frame counter.
     */
    public static void flush(Matrix4f projection) { frames++; }
}
