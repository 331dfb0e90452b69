package dev.pridetec.neoforge.client;

import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.MeshClipper;
import dev.pridetec.core.Polygons;
import dev.pridetec.neoforge.GlassData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

final class PaneModel extends BakedModelWrapper<BakedModel> {
  /** Quads per render type, plus all of them together. */
  record Mesh(Map<RenderType, List<BakedQuad>> layers, List<BakedQuad> all) {}

  /**
   * Meshes are looked up by visual, so Visual.equals decides reuse. getModelData compares visuals
   * with equals for the same reason.
   */
  private static final GeometryWork<GlassData.Visual, Mesh> meshes =
      new GeometryWork<>(1024, GeometryWork.WORKER);
  private static final Mesh EMPTY = new Mesh(Map.of(), List.of());

  static void clear() {
    meshes.clear();
  }

  /** Builds (or reuses) the mesh once the crack overlay lines for this visual are ready. */
  static CompletableFuture<Mesh> prepare(GlassData.Visual visual, long id) {
    return CrackOverlay
        .prepare(visual, id)
        .thenCompose(
            lines ->
                meshes.get(
                    visual,
                    () -> {
                      var stamp = ImpactMetrics.begin(id, "client", "mesh");
                      try {
                        return build(visual, lines);
                      } finally {
                        // In finally so the stamp is closed even when build throws.
                        ImpactMetrics.end(stamp);
                      }
                    }));
  }

  /** Render-thread accessor: the empty mesh while the build is pending or after it failed. */
  static Mesh mesh(GlassData.Visual visual) {
    try {
      // getNow never blocks the render thread. A failed build surfaces here as
      // CompletionException.
      return prepare(visual, 0L).getNow(EMPTY);
    } catch (java.util.concurrent.CompletionException failed) {
      return EMPTY;
    }
  }

  private static final java.util.concurrent.atomic.AtomicLong builds =
      new java.util.concurrent.atomic.AtomicLong();

  static long meshBuilds() {
    return builds.get();
  }

  /** Re-dirty the vanilla chunk renderer once the worker has the mesh. */
  public ModelData getModelData(
      BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData data) {
    GlassData.Visual visual = data.get(GlassData.MODEL);
    if (visual != null) {
      var future = prepare(visual, 0L);
      if (!future.isDone()) {
        // pos may be a mutable cursor the caller keeps moving, and the callback runs later.
        BlockPos at = pos.immutable();
        // thenRun runs on whichever thread completes the build, so the block update is handed to
        // the client thread through execute.
        future.thenRun(
            () ->
                net.minecraft.client.Minecraft.getInstance()
                    .execute(
                        () -> {
                          var mc = net.minecraft.client.Minecraft.getInstance();
                          var level = mc.level;
                          // The player may have left the world before the build finished.
                          if (level == null) {
                            return;
                          }
                          var entity = level.getBlockEntity(at);
                          GlassData glass =
                              entity instanceof GlassData g ? g : null;
                          // Only redraw if the block still shows the visual this mesh was built for.
                          if (glass != null
                              && visual.equals(glass.getModelData().get(GlassData.MODEL))) {
                            // Old and new state are the same. The call only marks the block for
                            // re-rendering so getQuads is asked again and now finds the mesh.
                            level.sendBlockUpdated(at, glass.getBlockState(), glass.getBlockState(), Block.UPDATE_ALL);
                          }
                        }));
      }
    }
    return data;
  }

  PaneModel(BakedModel base) {
    super(base);
  }

  @Override
  public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
    GlassData.Visual visual = data.get(GlassData.MODEL);
    if (visual == null) {
      // Without a visual, getQuads returns nothing, so only the cutout layer is declared.
      return ChunkRenderTypeSet.of(RenderType.cutout());
    }
    // The original block's layers, plus cutout for the crack glints.
    BakedModel original =
        Minecraft.getInstance().getBlockRenderer().getBlockModel(visual.original());
    java.util.ArrayList<RenderType> layers = new java.util.ArrayList<>();
    original.getRenderTypes(visual.original(), random, ModelData.EMPTY).forEach(layers::add);
    // Skips adding cutout when the original already has it, so no layer is listed twice.
    if (!layers.contains(RenderType.cutout())) {
      layers.add(RenderType.cutout());
    }
    return ChunkRenderTypeSet.of(layers.toArray(RenderType[]::new));
  }

  /**
   * Quads for one layer. All geometry is returned as general (null side) quads; a null layer
   * returns the quads of every layer.
   */
  @Override
  public List<BakedQuad> getQuads(
      BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
    // Side-keyed quads can be culled against neighbours; general quads cannot, so all shard
    // geometry always draws.
    if (side != null) {
      return List.of();
    }
    GlassData.Visual visual = data.get(GlassData.MODEL);
    if (visual == null) {
      return List.of();
    }
    Mesh mesh = mesh(visual);
    return type == null ? mesh.all() : mesh.layers().getOrDefault(type, List.of());
  }

  private static Mesh build(GlassData.Visual view, float[] lines) {
    Minecraft mc = Minecraft.getInstance();
    BakedModel original = mc.getBlockRenderer().getBlockModel(view.original());
    Map<RenderType, List<BakedQuad>> layers = new LinkedHashMap<>();
    // Fixed seed, so the mesh depends only on the visual and a cached mesh matches a fresh build.
    RandomSource random = RandomSource.create(42);
    // Per-face cell domains: the retained pane fragments for panes, the volume's clipped faces
    // otherwise. Quads are clipped against the cells of their own face.
    List<List<List<Polygons.P>>> cells = new ArrayList<>(6);
    // The x-plane cells come from the west and east arms, a pane lying at constant z, so they
    // serve the faces with axis 2. The z-plane cells serve every other face.
    List<List<Polygons.P>> xCells =
        view.volume() == null ? paneCells(view, true) : List.of();
    List<List<Polygons.P>> zCells =
        view.volume() == null ? paneCells(view, false) : List.of();
    for (GlassVolume.Face face : GlassVolume.Face.values()) {
      cells.add(
          view.volume() != null
              ? view.volume().clipFace(face, Polygons.UNIT)
              : (face.axis == 2 ? xCells : zCells));
    }
    for (RenderType layer : original.getRenderTypes(view.original(), random, ModelData.EMPTY)) {
      List<BakedQuad> out = new ArrayList<>();
      layers.put(layer, out);
      // f = -1 is the null side (general quads), then the six directions in enum order.
      for (int f = -1; f < 6; f++) {
        Direction face = f < 0 ? null : Direction.values()[f];
        // Reseeding before each side query makes the variant choice independent of how many values
        // earlier queries consumed.
        random.setSeed(42);
        for (BakedQuad quad : original.getQuads(view.original(), face, random, ModelData.EMPTY, layer)) {
          List<double[]> source = vertices(quad);
          if (view.volume() == null) {
            // Pane path: the model's quads clipped to the retained fragments of both planes.
            for (MeshClipper.PanePiece piece :
                MeshClipper.pane(
                    source,
                    cells.get(GlassVolume.Face.Z_MIN.ordinal()),
                    cells.get(GlassVolume.Face.X_MIN.ordinal()))) {
              emit(
                  out,
                  piece.vertices(),
                  quad.getSprite(),
                  quad.getTintIndex(),
                  quad.getDirection(),
                  quad.isShade(),
                  quad.hasAmbientOcclusion());
            }
          } else {
            // Volume path: each quad is extruded through every retained cell of its face.
            GlassVolume.Face volumeFace = face(quad.getDirection());
            for (List<Polygons.P> cell : cells.get(volumeFace.ordinal())) {
              List<double[]> piece = MeshClipper.prism(source, cell, volumeFace.axis);
              emit(
                  out,
                  piece,
                  quad.getSprite(),
                  quad.getTintIndex(),
                  quad.getDirection(),
                  quad.isShade(),
                  quad.hasAmbientOcclusion());
            }
          }
        }
      }
    }
    // The isEmpty check keeps iterator().next() from throwing. The first layer is the original's
    // first render type, since the LinkedHashMap keeps insertion order.
    if (view.volume() != null && !layers.isEmpty()) {
      // Fill the volume's surfaces that lie on no outer face, on the first layer, using the
      // particle sprite.
      List<BakedQuad> out = layers.values().iterator().next();
      var sprite = original.getParticleIcon();
      for (GlassVolume.Surface surface : view.volume().surfaces()) {
        if (surface.outerFace() != null) {
          continue;
        }
        Direction direction =
            Direction.getNearest(surface.normal().x(), surface.normal().y(), surface.normal().z());
        List<double[]> polygon = new ArrayList<>();
        for (GlassVolume.Vec3 v : surface.vertices()) {
          polygon.add(
              new double[] {
                v.x(),
                v.y(),
                v.z(),
                sprite.getU((float) v.x()),
                sprite.getV((float) (1 - v.y())),
                255,
                255,
                255,
                255
              });
        }
        // Tint -1 leaves the particle sprite untinted.
        emit(out, polygon, sprite, -1, direction, true, true);
      }
    }
    // Crack glints always go on the cutout layer.
    var crackSprite =
        mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(ResourceLocation.fromNamespaceAndPath("pridetec", "block/crack"));
    // computeIfAbsent adds cutout when the original lacks it. getRenderTypes must keep advertising
    // cutout, or these glints are never drawn.
    glints(layers.computeIfAbsent(RenderType.cutout(), l -> new ArrayList<>()), view, lines, crackSprite, cells);
    List<BakedQuad> all = new ArrayList<>();
    layers.replaceAll(
        (layer, quads) -> {
          // This runs after glints were added, so crack glints near the heat point are darkened as
          // well.
          if (view.heat() > 0) {
            scorch(quads, view);
          }
          all.addAll(quads);
          // scorch replaces entries with set, so it must run while the list is still mutable,
          // before this copy.
          return List.copyOf(quads);
        });
    // Counts only builds that completed; a build that threw is not counted.
    builds.incrementAndGet();
    return new Mesh(Map.copyOf(layers), List.copyOf(all));
  }

  /** Per-vertex brightness falloff around the heat point. */
  private static void scorch(List<BakedQuad> quads, GlassData.Visual view) {
    for (int q = 0; q < quads.size(); q++) {
      BakedQuad quad = quads.get(q);
      // Cloned so the input quad's vertex data is left unchanged.
      int[] raw = quad.getVertices().clone();
      for (int v = 0; v < 4; v++) {
        int p = v * 8;
        double dx = Float.intBitsToFloat(raw[p]) - view.heatX();
        double dy = Float.intBitsToFloat(raw[p + 1]) - view.heatY();
        double dz = Float.intBitsToFloat(raw[p + 2]) - view.heatZ();
        // Wide soft gaussian: a blob, not a spotlight.
        double shade = 1.0 - (0.40 + 0.12 * view.heat()) * Math.exp(-(dx * dx + dy * dy + dz * dz) * 8.0);
        int c = raw[p + 3];
        int r = (int) (((c >>> 16) & 0xFF) * shade);
        int g = (int) (((c >>> 8) & 0xFF) * shade);
        int b = (int) ((c & 0xFF) * shade);
        raw[p + 3] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
      }
      quads.set(q, new BakedQuad(raw, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
    }
  }

  /** The crack lines as full-bright quads, clipped against the same face cells as the shards. */
  private static void glints(
      List<BakedQuad> out,
      GlassData.Visual visual,
      float[] lines,
      net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
      List<List<List<Polygons.P>>> retained) {
    // Each line is 10 floats: both endpoints, the two end widths, the rim flag, the axis, the
    // depth along that axis and the normal sign.
    for (int i = 0; i < lines.length; i += 10) {
      double ax = lines[i];
      double ay = lines[i + 1];
      double bx = lines[i + 2];
      double by = lines[i + 3];
      double dx = bx - ax;
      double dy = by - ay;
      double length = Math.hypot(dx, dy);
      // A zero-length line has no direction to offset along, and normalising it would divide by
      // zero.
      if (length < 1e-9) {
        continue;
      }
      dx /= length;
      dy /= length;
      // Half-widths: an end width of 1 gives 0.0028, a stroke 0.0056 wide.
      double wa = 0.0018 + 0.0010 * lines[i + 4];
      double wb = 0.0018 + 0.0010 * lines[i + 5];
      boolean rim = lines[i + 6] > 0;
      // The corners are offset along the perpendicular (-dy, dx), so the stroke is a trapezoid
      // around the line.
      List<Polygons.P> stroke =
          List.of(
              new Polygons.P(ax - dy * wa, ay + dx * wa),
              new Polygons.P(ax + dy * wa, ay - dx * wa),
              new Polygons.P(bx + dy * wb, by - dx * wb),
              new Polygons.P(bx - dy * wb, by + dx * wb));
      int axis = (int) lines[i + 7];
      float depth = lines[i + 8];
      float normal = lines[i + 9];
      // The face the stroke lies on. Rim strokes clip against the whole pane or block bounds,
      // all others against the retained cells of that face.
      Direction quadFace =
          axis == 0
              ? (normal < 0 ? Direction.WEST : Direction.EAST)
              : axis == 1
                  ? (normal < 0 ? Direction.DOWN : Direction.UP)
                  : (normal < 0 ? Direction.NORTH : Direction.SOUTH);
      List<List<Polygons.P>> regions;
      if (rim) {
        List<Polygons.P> footprint =
            visual.volume() != null
                ? Polygons.UNIT
                : paneBounds(visual, axis == 2);
        // An empty footprint yields no regions, so the rim stroke is dropped.
        regions = footprint.isEmpty() ? List.of() : List.of(footprint);
      } else {
        // Non-rim glints only survive on retained cells, so they vanish where shards were removed.
        regions = retained.get(face(quadFace).ordinal());
      }
      for (List<Polygons.P> region : regions) {
        List<Polygons.P> clipped = Polygons.intersect(stroke, region);
        // Fewer than three points means the stroke misses this region.
        if (clipped.size() < 3) {
          continue;
        }
        List<double[]> polygon = new ArrayList<>(clipped.size());
        for (Polygons.P v : clipped) {
          // Plane coordinates map back to 3D: the depth fills the stroke's axis. On axis 0 the
          // plane's x becomes z, on axis 1 it gives x and z, and on axis 2 it gives x and y.
          double x = axis == 0 ? depth : v.x();
          double y = axis == 1 ? depth : v.y();
          double z = axis == 2 ? depth : (axis == 0 ? v.x() : v.y());
          polygon.add(
              new double[] {
                x,
                y,
                z,
                sprite.getU(0.5f),
                sprite.getV(0.5f),
                // White and opaque.
                255,
                255,
                255,
                255
              });
        }
        // Reverse the winding unless the normal sign matches the axis's reference direction.
        double referenceNormal = axis == 2 ? 1 : -1;
        if (referenceNormal != normal) {
          Collections.reverse(polygon);
        }
        // mark limits the full-bright pass to quads emitted for this region, leaving earlier quads
        // in out untouched.
        int mark = out.size();
        emit(out, polygon, sprite, -1, quadFace, false, false);
        // Force full-bright lightmap onto every emitted quad.
        for (int q = mark; q < out.size(); q++) {
          int[] raw = out.get(q).getVertices();
          for (int v = 0; v < 4; v++) {
            // Packed lightmap with block and sky light both at 240 (15 << 4), in the low and high
            // halves.
            raw[v * 8 + 6] = 0x00F000F0;
          }
        }
      }
    }
  }

  /** The pane's rectangle in the given plane, empty when the pane has no part in that plane. */
  private static List<dev.pridetec.core.Polygons.P> paneBounds(GlassData.Visual view, boolean xPlane) {
    BlockState original = view.original();
    boolean lowArm = original.getValue(xPlane ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
    boolean highArm = original.getValue(xPlane ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
    // With no arm in this plane, the z-plane is always empty, and the x-plane is empty only when
    // the block has a north or south arm. So an unconnected post keeps its 7/16 to 9/16 centre
    // strip in the x-plane alone and is not drawn twice.
    if (!lowArm && !highArm && (!xPlane || original.getValue(IronBarsBlock.NORTH) || original.getValue(IronBarsBlock.SOUTH))) {
      return List.of();
    }
    return List.of(
        new dev.pridetec.core.Polygons.P(lowArm ? 0 : 7.0 / 16, 0),
        new dev.pridetec.core.Polygons.P(highArm ? 1 : 9.0 / 16, 0),
        new dev.pridetec.core.Polygons.P(highArm ? 1 : 9.0 / 16, 1),
        new dev.pridetec.core.Polygons.P(lowArm ? 0 : 7.0 / 16, 1));
  }

  /** Retained fragment polygons of the glass in that plane, clipped to the pane's rectangle. */
  private static List<List<dev.pridetec.core.Polygons.P>> paneCells(GlassData.Visual view, boolean xPlane) {
    BlockState original = view.original();
    boolean lowArm = original.getValue(xPlane ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
    boolean highArm = original.getValue(xPlane ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
    // Same ownership rule as paneBounds: an unconnected post's centre strip belongs to the x-plane
    // only.
    if (!lowArm && !highArm && (!xPlane || original.getValue(IronBarsBlock.NORTH) || original.getValue(IronBarsBlock.SOUTH))) {
      return List.of(); // nothing retained: no shard quads would be drawn here either
    }
    // The main glass state belongs to the plane the pane runs along. The other plane uses the
    // cross glass.
    GlassState glass = xPlane == view.alongX() ? view.glass() : view.crossGlass();
    List<dev.pridetec.core.Polygons.P> domain =
        List.of(
            new dev.pridetec.core.Polygons.P(lowArm ? 0 : 7.0 / 16, 0),
            new dev.pridetec.core.Polygons.P(highArm ? 1 : 9.0 / 16, 0),
            new dev.pridetec.core.Polygons.P(highArm ? 1 : 9.0 / 16, 1),
            new dev.pridetec.core.Polygons.P(lowArm ? 0 : 7.0 / 16, 1));
    // One cell per surviving fragment, never their union.
    List<List<dev.pridetec.core.Polygons.P>> cells = new ArrayList<>();
    for (int i = 0; i < glass.fragments().size(); i++) {
      if (glass.removed(i)) {
        continue;
      }
      List<dev.pridetec.core.Polygons.P> piece =
          dev.pridetec.core.Polygons.intersect(glass.fragments().get(i), domain);
      if (!piece.isEmpty()) {
        cells.add(piece);
      }
    }
    return cells;
  }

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

  /** Unpack a quad's vertices as {x, y, z, u, v, r, g, b, a}. */
  private static List<double[]> vertices(BakedQuad quad) {
    int[] raw = quad.getVertices();
    // Stride comes from the array length, so quads with a wider vertex format still unpack.
    // Position, color and UV are read from the first six ints only.
    int stride = raw.length / 4;
    List<double[]> out = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      int p = i * stride;
      // The packed color is unpacked byte by byte, lowest byte first.
      int c = raw[p + 3];
      out.add(
          new double[] {
            Float.intBitsToFloat(raw[p]),
            Float.intBitsToFloat(raw[p + 1]),
            Float.intBitsToFloat(raw[p + 2]),
            Float.intBitsToFloat(raw[p + 4]),
            Float.intBitsToFloat(raw[p + 5]),
            c & 0xFF,
            (c >>> 8) & 0xFF,
            (c >>> 16) & 0xFF,
            (c >>> 24) & 0xFF
          });
    }
    return out;
  }

  /** Fan a convex polygon into triangles, each stored as a quad. */
  private static void emit(
      List<BakedQuad> out,
      List<double[]> polygon,
      net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
      int tint,
      Direction face,
      boolean shade,
      boolean ao) {
    // Fewer than three vertices emit nothing. Fanning from vertex 0 is only correct for convex
    // polygons.
    for (int i = 1; i + 1 < polygon.size(); i++) {
      triangle(out, polygon.get(0), polygon.get(i), polygon.get(i + 1), sprite, tint, face, shade, ao);
    }
  }

  /**
   * One triangle packed by hand into a quad's vertex data; the fourth vertex repeats the third.
   */
  private static void triangle(
      List<BakedQuad> out,
      double[] a,
      double[] b,
      double[] c,
      net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
      int tint,
      Direction face,
      boolean shade,
      boolean ao) {
    // 4 vertices of 8 ints. Ints 6 and 7 of each vertex are left at 0.
    int[] raw = new int[32];
    for (int v = 0; v < 4; v++) {
      int p = v * 8;
      double[] s = v == 0 ? a : (v == 1 ? b : c);
      for (int i = 0; i < 3; i++) {
        raw[p + i] = Float.floatToRawIntBits((float) s[i]);
      }
      // Color packs as alpha<<24|B<<16|G<<8|R.
      int alpha = (int) s[8];
      raw[p + 3] =
          (alpha << 24)
              | ((int) s[7] << 16)
              | ((int) s[6] << 8)
              | (int) s[5];
      raw[p + 4] = Float.floatToRawIntBits((float) s[3]);
      raw[p + 5] = Float.floatToRawIntBits((float) s[4]);
    }
    out.add(new BakedQuad(raw, tint, face, sprite, shade, ao));
  }
}
