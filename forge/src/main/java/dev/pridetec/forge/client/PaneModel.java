/*
 * Supplies block quads for broken glass by replacing a wrapped model's geometry with meshes
 * rebuilt from the glass data each block entity carries. getModelData starts an asynchronous
 * preparation: the crack-line overlay first, then a mesh build cached by visual. When that result
 * arrives later, it asks the level on the client thread to refresh the block, but only if the
 * block still shows that visual. getQuads reads the cache without waiting, so a block draws
 * nothing until its mesh is ready. build clips each original quad to the surviving glass cells and
 * adds interior surfaces, crack glints, frost overlays and heat scorching, giving a plain and a
 * frosted quad list that a client setting chooses between.
 */
package dev.pridetec.forge.client;

import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.MeshClipper;
import dev.pridetec.core.Polygons;
import dev.pridetec.forge.GlassData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Everything not overridden is delegated to the wrapped model; render types, model data and quads
 * are replaced, and sided quad requests always return nothing.
 */
final class PaneModel extends BakedModelWrapper<BakedModel> {
    /**
     * plain holds the clipped glass, interior surfaces and glints; frosted holds those same quads
     * followed by the frost overlays.
     */
    record Mesh(List<BakedQuad> plain, List<BakedQuad> frosted) {}

    /**
     * Shared by every pane model and keyed by the visual, so equal visuals reuse one mesh; the
     * capacity and worker are passed straight to GeometryWork.
     */
    private static final GeometryWork<GlassData.Visual, Mesh> meshes =
            new GeometryWork<>(1024, GeometryWork.WORKER);
    /**
     * Returned by mesh while a build is still pending, which makes getQuads yield no geometry for
     * that block until the build finishes.
     */
    private static final Mesh EMPTY = new Mesh(List.of(), List.of());
    /**
     * One render type is reported for every state and model data, so all glass quads go to the
     * same layer.
     */
    private static final ChunkRenderTypeSet LAYERS =
            ChunkRenderTypeSet.of(RenderType.m_110466_());

    /**
     * Drops every cached mesh, so later requests run build again.
     */
    static void clear() { meshes.clear(); }

    /**
     * Chains the crack-line overlay into the mesh build, so build only starts once the lines
     * exist. The metrics end call sits in finally, so the stamp is closed even when build throws.
     */
    static CompletableFuture<Mesh> prepare(GlassData.Visual visual, long id) {
        return CrackOverlay.prepare(visual, id).thenCompose(lines -> meshes.get(visual, () -> {
            var stamp = ImpactMetrics.begin(id, "client", "mesh");
            try { return build(visual, lines); } finally { ImpactMetrics.end(stamp); }
        }));
    }
    /**
     * Never waits: returns the mesh if the future has already completed, else EMPTY, using id 0
     * for the metrics.
     */
    static Mesh mesh(GlassData.Visual visual) { return prepare(visual, 0L).getNow(EMPTY); }
    /**
     * Only build increments this, so cache hits leave the count unchanged.
     */
    private static final AtomicLong builds = new AtomicLong();
    static long meshBuilds() { return builds.get(); }

    PaneModel(BakedModel base) { super(base); }

    /**
     * Leaves the model data unchanged and uses this call to start mesh preparation early. If the
     * future is still pending, it schedules a refresh of the block on the client thread. The
     * refresh is skipped if the level is gone or the block entity there no longer holds an equal
     * visual, so a finished build for an outdated visual triggers no redraw.
     */
    @Override
    public ModelData getModelData(BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData data) {
        var visual = data.get(GlassData.MODEL);
        if (visual != null) {
            var done = prepare(visual, 0L);
            if (!done.isDone()) {
                BlockPos at = pos.m_7949_();
                done.thenRun(() -> Minecraft.m_91087_().execute(() -> {
                    var level = Minecraft.m_91087_().f_91073_;
                    if (level == null) return;
                    var current = level.m_7702_(at);
                    if (current instanceof GlassData glass
                            && visual.equals(glass.getModelData().get(GlassData.MODEL)))
                        level.m_7260_(at, current.m_58900_(), current.m_58900_(), 3);
                }));
            }
        }
        return data;
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return LAYERS;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side,
                                    RandomSource random, ModelData data, RenderType layer) {
        // All geometry is returned as unculled quads, so face culling against neighbours never
        // removes parts of the clipped glass.
        if (side != null) return List.of();
        var visual = data.get(GlassData.MODEL);
        if (visual == null) return List.of();
        var mesh = mesh(visual);
        // The setting is read on every call and both lists live in the cached mesh, so toggling it
        // switches lists without a rebuild.
        return GlassClientConfig.FROST.get() ? mesh.frosted() : mesh.plain();
    }

    /**
     * Vertex arrays here hold nine values: x, y, z, u, v, then the four colour bytes from lowest
     * to highest. vertices() unpacks them in that order and triangle packs them back the same way.
     */
    private static Mesh build(GlassData.Visual view, float[] lines) {
        var mc = Minecraft.m_91087_();
        BakedModel original = mc.m_91289_().m_110910_(view.original());
        var out = new ArrayList<BakedQuad>();
        var overlays = new ArrayList<BakedQuad>();
        // The fixed seed, reset to 42 for every face below, makes the original model return the
        // same random variant on every build, so equal visuals give equal meshes.
        RandomSource random = RandomSource.m_216335_(42L);
        var cells = new ArrayList<List<List<Polygons.P>>>(6);
        // Computed once per pane axis; every face reuses one of the two lists.
        var xCells = view.volume() == null ? paneCells(view, true) : List.<List<Polygons.P>>of();
        var zCells = view.volume() == null ? paneCells(view, false) : List.<List<Polygons.P>>of();
        // One entry per face in enum order. A volume clips the unit square to each face, while a
        // pane gives faces with axis 2 the x-axis cells and all other faces the z-axis cells.
        for (var face : GlassVolume.Face.values())
            cells.add(view.volume() != null
                    ? view.volume().clipFace(face, Polygons.UNIT)
                    : face.axis == 2 ? xCells : zCells);
        var frost = mc.m_91258_(InventoryMenu.f_39692_).apply(
                new ResourceLocation("pridetec", "block/frost"));

        // Face -1 requests the original's unculled quads (null side); 0 to 5 walk
        // Direction.values() in order.
        for (int face = -1; face < 6; face++) {
            Direction side = face < 0 ? null : Direction.values()[face];
            random.m_188584_(42L);
            for (BakedQuad quad : original.getQuads(view.original(), side, random, ModelData.EMPTY, null)) {
                var source = vertices(quad);
                if (view.volume() == null) {
                    // Pane path: the clipper gets the cell lists stored for Z_MIN and X_MIN, which
                    // are the two per-axis lists built above.
                    var panes = MeshClipper.pane(source,
                            cells.get(GlassVolume.Face.Z_MIN.ordinal()),
                            cells.get(GlassVolume.Face.X_MIN.ordinal()));
                    for (var piece : panes) {
                        // Pieces on axis 2 take the main glass when the pane runs along X and the
                        // cross glass otherwise; pieces on other axes take the reverse.
                        GlassState glass =
                                (piece.axis() == 2) == view.alongX()
                                ? view.glass() : view.crossGlass();
                        // Only quads whose face axis (Direction.Axis ordinal: X 0, Y 1, Z 2)
                        // matches the piece's axis are decorated, so the pane's edge quads stay
                        // plain even when it is cracked.
                        boolean decorated = !glass.cracks().isEmpty()
                                && quad.m_111306_().m_122434_().ordinal() == piece.axis();
                        emitMaterial(out, piece.vertices(), decorated, quad.m_173410_(),
                                quad.m_111305_(), quad.m_111306_(), quad.m_111307_(),
                                quad.hasAmbientOcclusion());
                        if (decorated) frost(overlays, piece.vertices(), piece.axis(),
                                quad.m_111306_(), frost, glass.cracks(), view.original());
                    }
                    continue;
                }
                // Volume path: each quad is clipped once per retained cell of the face it points
                // out of, and that face's own crack list decides fanning and frost.
                var domain = face(quad.m_111306_());
                var cracks = view.volume().cracks(domain);
                for (var cell : cells.get(domain.ordinal())) {
                    var piece = MeshClipper.prism(source, cell, domain.axis);
                    emitMaterial(out, piece, !cracks.isEmpty(), quad.m_173410_(),
                            quad.m_111305_(), quad.m_111306_(), quad.m_111307_(),
                            quad.hasAmbientOcclusion());
                    if (!cracks.isEmpty())
                        frost(overlays, piece, domain.axis, quad.m_111306_(), frost, cracks, view.original());
                }
            }
        }
        // Surfaces with no outer face are the broken interior of the volume. They are textured
        // from the original model's sprite by position, with v running from the top (y = 1) down,
        // and are drawn white with tint -1.
        if (view.volume() != null) {
            var sprite = original.m_6160_();
            for (var surface : view.volume().surfaces()) {
                if (surface.outerFace() != null) continue;
                Direction normal = Direction.m_122366_(
                        surface.normal().x(), surface.normal().y(), surface.normal().z());
                var points = new ArrayList<double[]>();
                for (var p : surface.vertices()) points.add(new double[] {
                        p.x(), p.y(), p.z(),
                        sprite.m_118367_(16 * (float) p.x()),
                        sprite.m_118393_(16 * (float) (1 - p.y())),
                        255, 255, 255, 255 });
                emit(out, points, sprite, -1, normal, true, true);
            }
        }
        var glint = mc.m_91258_(InventoryMenu.f_39692_).apply(
                new ResourceLocation("pridetec", "block/crack"));
        // Glints are added to out, so they appear in both the plain and the frosted list.
        glints(out, view, lines, glint, cells);
        // The frosted list is the plain quads followed by the overlays, so each overlay comes
        // after the glass it covers.
        var decorated = new ArrayList<BakedQuad>(out.size() + overlays.size());
        decorated.addAll(out);
        decorated.addAll(overlays);
        // Each list is scorched on its own. scorch replaces entries with new quads built from
        // cloned data, so quads shared by both lists are darkened once in each list, not twice.
        if (view.heat() > 0) {
            scorch(out, view);
            scorch(decorated, view);
        }
        builds.incrementAndGet();
        // Copying freezes both lists, so the cached mesh cannot be changed through out or
        // decorated.
        return new Mesh(List.copyOf(out), List.copyOf(decorated));
    }

    // Darkens each vertex colour by its distance to the heat point.
    private static void scorch(List<BakedQuad> quads, GlassData.Visual view) {
        // Shade falls off with squared distance. With heat 1, a vertex at the heat point keeps 1 -
        // 0.52 = 0.48 of each channel (200 becomes 96), while at distance 0.5 the factor is 1 -
        // 0.52·e^-2 ≈ 0.93. The top byte is kept as it is.
        for (int q = 0; q < quads.size(); q++) {
            BakedQuad quad = quads.get(q);
            int[] raw = quad.m_111303_().clone();
            for (int v = 0; v < 4; v++) {
                int p = v * 8;
                double dx = Float.intBitsToFloat(raw[p]) - view.heatX();
                double dy = Float.intBitsToFloat(raw[p + 1]) - view.heatY();
                double dz = Float.intBitsToFloat(raw[p + 2]) - view.heatZ();
                double shade = 1 - (0.4 + 0.12 * view.heat()) * Math.exp(-8 * (dx * dx + dy * dy + dz * dz));
                int c = raw[p + 3];
                raw[p + 3] = (c & 0xFF000000)
                        | ((int) (((c >>> 16) & 255) * shade) << 16)
                        | ((int) (((c >>> 8) & 255) * shade) << 8)
                        | (int) ((c & 255) * shade);
            }
            // The replacement keeps the tint, direction, sprite and shading flags; only the
            // colours differ.
            quads.set(q, new BakedQuad(raw, quad.m_111305_(), quad.m_111306_(),
                    quad.m_173410_(), quad.m_111307_(), quad.hasAmbientOcclusion()));
        }
    }

    // Cracked material is fanned from the polygon's centroid; otherwise it is
    // triangulated from its first vertex.
    private static void emitMaterial(List<BakedQuad> out, List<double[]> points,
            boolean fan, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            int tint, Direction normal, boolean shade, boolean ao) {
        if (!fan) {
            emit(out, points, sprite, tint, normal, shade, ao);
            return;
        }
        // Fewer than three points emit nothing. The centroid averages all nine values, so its UV
        // and colour are the mean of the corners, and n vertices give n triangles instead of n -
        // 2.
        if (points.size() < 3) return;
        double[] centre = new double[9];
        for (double[] p : points)
            for (int k = 0; k < 9; k++) centre[k] += p[k] / points.size();
        for (int i = 0; i < points.size(); i++)
            triangle(out, centre, points.get(i), points.get((i + 1) % points.size()),
                    sprite, tint, normal, shade, ao);
    }

    /**
     * Each crack line takes ten floats: endpoints a and b in face coordinates, strength at a and
     * at b, a rim flag, the axis, the depth along that axis and the normal sign. Each line becomes
     * a thin quad, clipped either to the rim bounds or to the face's retained cells.
     */
    private static void glints(List<BakedQuad> out, GlassData.Visual visual, float[] lines,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            List<List<List<Polygons.P>>> retained) {
        for (int i = 0; i < lines.length; i += 10) {
            double ax = lines[i], ay = lines[i + 1], bx = lines[i + 2], by = lines[i + 3];
            double dx = bx - ax, dy = by - ay, length = Math.hypot(dx, dy);
            if (length < 1e-9) continue;
            dx /= length; dy /= length;
            // Half-widths grow with strength: strength 0 gives 0.0018 and strength 1 gives 0.0028,
            // so a line widens toward its stronger end.
            double wa = 0.0018 + 0.001 * lines[i + 4];
            double wb = 0.0018 + 0.001 * lines[i + 5];
            boolean rim = lines[i + 6] > 0f;
            // Corners are offset along (-dy, dx), the perpendicular of the unit direction, by the
            // half-width at each end.
            var polygon = List.of(
                    new Polygons.P(ax - dy * wa, ay + dx * wa),
                    new Polygons.P(ax + dy * wa, ay - dx * wa),
                    new Polygons.P(bx + dy * wb, by - dx * wb),
                    new Polygons.P(bx - dy * wb, by + dx * wb));
            int axis = (int) lines[i + 7];
            float depth = lines[i + 8], normal = lines[i + 9];
            // The normal sign picks which of the axis's two directions the glint faces.
            Direction d = axis == 0 ? (normal < 0 ? Direction.WEST : Direction.EAST)
                    : axis == 1 ? (normal < 0 ? Direction.DOWN : Direction.UP)
                    : (normal < 0 ? Direction.NORTH : Direction.SOUTH);
            // Rim glints are clipped to the whole pane; the others to the
            // retained cells of their face.
            List<List<Polygons.P>> panes;
            if (rim) {
                // When paneBounds is empty, because that axis has no plate, the rim glint is
                // dropped.
                var bounds = visual.volume() != null ? Polygons.UNIT : paneBounds(visual, axis == 2);
                panes = bounds.isEmpty() ? List.of() : List.of(bounds);
            } else panes = retained.get(face(d).ordinal());
            for (var pane : panes) {
                var clipped = Polygons.intersect(polygon, pane);
                if (clipped.size() < 3) continue;
                var vertices = new ArrayList<double[]>();
                for (var p : clipped) {
                    // t is the clipped point's projection onto the segment, clamped to 0..1. With
                    // strengths 0 and 1, a midpoint gets strength 0.5 and alpha 255 × 0.47 =
                    // 119.85, which packs as 119.
                    double t = Math.max(0, Math.min(1,
                            ((p.x() - ax) * (bx - ax) + (p.y() - ay) * (by - ay)) / (length * length)));
                    double strength = lines[i + 4] + t * (lines[i + 5] - lines[i + 4]);
                    // Face coordinates map back to 3D. On axis 0, x is the depth, y the face y and
                    // z the face x; on axis 1, y is the depth and z the face y; on axis 2, z is
                    // the depth. Every vertex samples the same sprite point (8, 8).
                    vertices.add(new double[] {
                            axis == 0 ? depth : p.x(), axis == 1 ? depth : p.y(),
                            axis == 2 ? depth : (axis == 0 ? p.x() : p.y()),
                            sprite.m_118367_(8), sprite.m_118393_(8),
                            255 * (rim ? 0.88 : 0.68), 255 * (rim ? 0.97 : 0.82), 255,
                            255 * (rim ? 0.88 : 0.30 + 0.34 * strength) });
                }
                // Reverse the winding where the face-local order faces away from the normal.
                if ((axis == 2 ? 1 : -1) != normal) Collections.reverse(vertices);
                int start = out.size();
                emit(out, vertices, sprite, -1, d, false, false);
                // Glints are drawn at full brightness.
                for (int k = start; k < out.size(); k++) {
                    int[] raw = out.get(k).m_111303_();
                    for (int v = 0; v < 4; v++) raw[v * 8 + 6] = 0x00F000F0;
                }
            }
        }
    }

    /**
     * Gives the face-local outline of the pane plate on one axis. A side whose property is set
     * reaches the block edge (0 or 1); otherwise it stops at 0.4375 or 0.5625, so one set side
     * gives 0 to 0.5625. The outline is empty when neither property is set, except on the x axis
     * when the other axis's properties are also both unset, so an isolated pane keeps one centre
     * plate.
     */
    private static List<Polygons.P> paneBounds(GlassData.Visual view, boolean x) {
        var state = view.original();
        boolean low = state.m_61143_(x ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
        boolean high = state.m_61143_(x ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
        if (!low && !high && (!x || state.m_61143_(IronBarsBlock.f_52309_) || state.m_61143_(IronBarsBlock.f_52311_)))
            return List.of();
        return List.of(
                new Polygons.P(low ? 0 : 0.4375, 0), new Polygons.P(high ? 1 : 0.5625, 0),
                new Polygons.P(high ? 1 : 0.5625, 1), new Polygons.P(low ? 0 : 0.4375, 1));
    }

    /**
     * Uses the same gating and outline as paneBounds. Each fragment of this axis's glass that is
     * not removed is then intersected with the outline, and empty intersections are dropped, so a
     * fully broken pane yields no cells.
     */
    private static List<List<Polygons.P>> paneCells(GlassData.Visual view, boolean x) {
        var state = view.original();
        boolean low = state.m_61143_(x ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
        boolean high = state.m_61143_(x ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
        if (!low && !high && (!x || state.m_61143_(IronBarsBlock.f_52309_) || state.m_61143_(IronBarsBlock.f_52311_)))
            return List.of();
        GlassState glass = (x == view.alongX()) ? view.glass() : view.crossGlass();
        // The surviving fragments are clipped to the pane's extent.
        List<Polygons.P> domain = List.of(new Polygons.P(low ? 0 : 0.4375, 0),
                new Polygons.P(high ? 1 : 0.5625, 0), new Polygons.P(high ? 1 : 0.5625, 1),
                new Polygons.P(low ? 0 : 0.4375, 1));
        var cells = new ArrayList<List<Polygons.P>>();
        for (int i = 0; i < glass.fragments().size(); i++)
            if (!glass.removed(i)) {
                var cell = Polygons.intersect(glass.fragments().get(i), domain);
                if (!cell.isEmpty()) cells.add(cell);
            }
        return cells;
    }

    /**
     * The switch expression covers every Direction constant with no default, so the compiler
     * checks that each one has a face.
     */
    private static GlassVolume.Face face(Direction d) {
        return switch (d) {
            case WEST -> GlassVolume.Face.X_MIN;
            case EAST -> GlassVolume.Face.X_MAX;
            case DOWN -> GlassVolume.Face.Y_MIN;
            case UP -> GlassVolume.Face.Y_MAX;
            case NORTH -> GlassVolume.Face.Z_MIN;
            case SOUTH -> GlassVolume.Face.Z_MAX;
        };
    }

    /**
     * Works with any vertex size by splitting the data into four equal strides. Position comes
     * from ints 0-2, UV from ints 4-5, and colour int 3 is split into four bytes, lowest first.
     */
    private static List<double[]> vertices(BakedQuad quad) {
        int[] raw = quad.m_111303_();
        int stride = raw.length / 4;
        var out = new ArrayList<double[]>();
        for (int i = 0; i < 4; i++) {
            int p = i * stride;
            int c = raw[p + 3];
            out.add(new double[] { Float.intBitsToFloat(raw[p]), Float.intBitsToFloat(raw[p + 1]),
                    Float.intBitsToFloat(raw[p + 2]), Float.intBitsToFloat(raw[p + 4]),
                    Float.intBitsToFloat(raw[p + 5]), c & 255, (c >>> 8) & 255,
                    (c >>> 16) & 255, (c >>> 24) & 255 });
        }
        return out;
    }

    /**
     * Fans from the first vertex: n points give n - 2 triangles, and fewer than three give none.
     */
    private static void emit(List<BakedQuad> out, List<double[]> points,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int tint,
            Direction normal, boolean shade, boolean ao) {
        for (int j = 1; j + 1 < points.size(); j++)
            triangle(out, points.get(0), points.get(j), points.get(j + 1), sprite, tint, normal, shade, ao);
    }

    /**
     * Packs the three vertices into a quad of 8 ints per vertex, with the fourth vertex copying c.
     * Ints 6 and 7 of each vertex stay zero, and colour is packed back from indices 5-8, lowest
     * byte first.
     */
    private static void triangle(List<BakedQuad> out, double[] a, double[] b, double[] c,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int tint,
            Direction normal, boolean shade, boolean ao) {
        int[] raw = new int[32];
        for (int i = 0; i < 4; i++) {
            int p = i * 8;
            double[] v = i == 0 ? a : i == 1 ? b : c;
            for (int k = 0; k < 3; k++) raw[p + k] = Float.floatToRawIntBits((float) v[k]);
            raw[p + 3] = ((int) v[8] << 24) | ((int) v[7] << 16) | ((int) v[6] << 8) | (int) v[5];
            raw[p + 4] = Float.floatToRawIntBits((float) v[3]);
            raw[p + 5] = Float.floatToRawIntBits((float) v[4]);
        }
        out.add(new BakedQuad(raw, tint, normal, sprite, shade, ao));
    }

    // Decoration for the decorated quads: alpha carries a rime that follows
    // the cracks, and the colour follows the pane's stained-glass tint.
    private static void frost(List<BakedQuad> out, List<double[]> polygon, int axis,
            Direction normal, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            List<GlassState.Line> cracks, BlockState original) {
        // Only the centre's position is averaged; frostVertex then recomputes its UV and colour
        // like every other vertex.
        if (polygon.size() < 3) return;
        double[] centre = new double[9];
        for (double[] p : polygon)
            for (int i = 0; i < 3; i++) centre[i] += p[i] / polygon.size();
        // Build every vertex once; adjacent fan triangles share it.
        double[][] ring = new double[polygon.size()][];
        double[] middle = frostVertex(centre, axis, normal, sprite, cracks, original);
        for (int i = 0; i < ring.length; i++)
            ring[i] = frostVertex(polygon.get(i), axis, normal, sprite, cracks, original);
        for (int i = 0; i < ring.length; i++)
            triangle(out, middle, ring[i], ring[(i + 1) % ring.length],
                    sprite, -1, normal, true, false);
    }

    /**
     * Returns a copy of the vertex nudged 0.0002 along the face normal, textured by its face-local
     * (u, v). Its alpha is the product of a fade to zero within 0.10 of the unit square's edge and
     * 0.18 + 0.82·e^(-12d), where d is the distance to the nearest crack, capped at 1.
     */
    private static double[] frostVertex(double[] source, int axis, Direction normal,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            List<GlassState.Line> cracks, BlockState original) {
        double[] p = source.clone();
        // Face-local coordinates are (z, y) on axis 0, (x, z) on axis 1 and (x, y) on axis 2.
        double u = axis == 0 ? p[2] : p[0];
        double v = axis == 1 ? p[2] : p[1];
        double d = 1;
        // At a crack (d = 0), away from the edge, alpha is 255; at d = 0.25 it is 255 × (0.18 +
        // 0.82 × 0.05) ≈ 56.
        for (var line : cracks) {
            double lx = line.b().x() - line.a().x(), ly = line.b().y() - line.a().y();
            double t = Math.max(0, Math.min(1, ((u - line.a().x()) * lx + (v - line.a().y()) * ly) / (lx * lx + ly * ly)));
            double ex = u - (line.a().x() + lx * t), ey = v - (line.a().y() + ly * t);
            d = Math.min(d, Math.sqrt(ex * ex + ey * ey));
        }
        double frame = Math.min(Math.min(u, 1 - u), Math.min(v, 1 - v));
        p[axis] += normal.m_122421_() == Direction.AxisDirection.POSITIVE ? 0.0002 : -0.0002;
        p[3] = sprite.m_118367_(16 * (float) u);
        p[4] = sprite.m_118393_(16 * (float) v);
        p[7] = 255; p[6] = 255; p[5] = 255;
        p[8] = 255 * Math.min(1, frame / 0.10) * (0.18 + 0.82 * Math.exp(-d * 12));
        // Stained glass tints the frost with its beam colour.
        if (original.m_60734_() instanceof BeaconBeamBlock beam) {
            int rgb = ForgeColor.rgb(beam.m_7988_());
            // Each channel becomes 155 plus 0.39 of the beam colour's channel, so it stays between
            // 155 and about 254 and the tint remains light.
            p[5] = 155 + ((rgb >>> 16) & 255) * 0.39;
            p[6] = 155 + ((rgb >>> 8) & 255) * 0.39;
            p[7] = 155 + (rgb & 255) * 0.39;
        }
        return p;
    }
}
