/*
 * Builds a bounded breadth-first snapshot of the connected glass blocks around an impacted block
 * and uses it to decide how much of a newly damaged visual is still held up. Each captured node
 * records its block state, block entity, revision and visual. It also records a bitmask of sides
 * that touch a sturdy non-glass face, which is called the frame. apply first tries support from
 * the origin's frame alone. Otherwise it propagates "rooted" material outward from frames through
 * the graph until nothing grows, then clips the origin against that. valid rechecks the snapshot
 * against the live level. After apply has taken the frame-only route it checks only the origin and
 * its frame neighbours.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.Polygons;
import dev.pridetec.core.StructuralIntegrity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Connected-glass support graph and hierarchical visual constraints. */
final class GlassSupport {
  /**
   * With the origin counted, capture never queues more than this many positions; any further
   * eligible neighbour marks the graph incomplete.
   */
  private static final int MAX_BLOCKS = 128;
  /**
   * Budget of queue pops in apply's propagation; exceeding it makes apply return its input
   * unchanged.
   */
  private static final int MAX_UPDATES = 2048;

  private record Node(BlockPos pos, BlockState state, GlassData data,
      long revision, GlassData.Visual visual, int frame) {}

  private final Map<BlockPos, Node> nodes;
  private final BlockPos origin;
  private final Map<BlockPos, BlockState> surroundings;
  private final boolean complete;
  /**
   * Set by apply when frame support alone loses no material. Being volatile, a later valid call on
   * another thread sees the write.
   */
  private volatile boolean frameOnly;

  private GlassSupport(Map<BlockPos, Node> nodes, BlockPos origin, boolean complete,
      Map<BlockPos, BlockState> surroundings) {
    this.nodes = nodes;
    this.origin = origin;
    this.complete = complete;
    this.surroundings = surroundings;
  }

  /** @return captured support graph around the impacted block */
  static GlassSupport capture(ServerLevel level, BlockPos pos, BlockState state,
      GlassData.Visual before) {
    Map<BlockPos, Node> nodes = new LinkedHashMap<>();
    Map<BlockPos, BlockState> surroundings = new HashMap<>();
    ArrayDeque<BlockPos> queue = new ArrayDeque<>();
    Set<BlockPos> seen = new HashSet<>();
    // Positions enter seen when first queued, so each block is visited at most once.
    queue.add(pos);
    seen.add(pos);
    boolean complete = true;
    while (!queue.isEmpty()) {
      BlockPos current = queue.remove();
      BlockState live = level.getBlockState(current);
      GlassData data = level.getBlockEntity(current) instanceof GlassData glassEntity
          ? glassEntity : null;
      BlockState original = data == null ? live : data.original();
      // The origin uses the caller's pre-impact visual; other glass uses its stored visual, and
      // plain blocks get a pristine one.
      GlassData.Visual visual = current.equals(pos) ? before
          : data == null ? pristine(original) : data.visual();
      int frame = 0;
      for (Direction side : Direction.values()) {
        BlockPos adjacent = current.relative(side);
        // An unloaded neighbour cannot be inspected or recorded, so support through it is unknown
        // and the graph is marked incomplete.
        if (!level.hasChunkAt(adjacent)) {
          complete = false;
          continue;
        }
        BlockState other = level.getBlockState(adjacent);
        // Every loaded neighbour's state is kept, glass or not, so valid can detect any change
        // around the graph.
        surroundings.put(adjacent, other);
        if (PaneImpacts.eligibleAt(level, adjacent)) {
          if (seen.add(adjacent)) {
            // seen includes the origin, so once it holds 129 entries no further positions are
            // queued and nodes stays at 128 or fewer.
            if (seen.size() > MAX_BLOCKS) {
              complete = false;
            } else {
              queue.add(adjacent);
            }
          }
        } else if (!(level.getBlockEntity(adjacent) instanceof GlassData)
            && !PaneImpacts.eligible(other)
            && other.isFaceSturdy(level, adjacent, side.getOpposite())) {
          frame |= 1 << face(side);
        }
      }
      nodes.put(current, new Node(current, live, data,
          data == null ? 0L : data.revision(), visual, frame));
    }
    return new GlassSupport(Map.copyOf(nodes), pos, complete,
        Map.copyOf(surroundings));
  }

  /**
   * Block states are compared by identity, which matches because the game shares one state
   * instance per property combination.
   */
  boolean valid(ServerLevel level) {
    if (frameOnly) {
      Node node = nodes.get(origin);
      if (!validNode(level, node)) {
        return false;
      }
      for (Direction side : Direction.values()) {
        if ((node.frame() & (1 << face(side))) != 0) {
          BlockPos pos = origin.relative(side);
          if (!level.hasChunkAt(pos)
              || level.getBlockState(pos) != surroundings.get(pos)) {
            return false;
          }
        }
      }
      return true;
    }
    for (Map.Entry<BlockPos, BlockState> entry : surroundings.entrySet()) {
      if (!level.hasChunkAt(entry.getKey())
          || level.getBlockState(entry.getKey()) != entry.getValue()) {
        return false;
      }
    }
    for (Node node : nodes.values()) {
      if (!validNode(level, node)) {
        return false;
      }
    }
    return true;
  }

  private static boolean validNode(ServerLevel level, Node node) {
    if (!level.hasChunkAt(node.pos())
        || level.getBlockState(node.pos()) != node.state()
        || level.getBlockEntity(node.pos()) != node.data()) {
      return false;
    }
    // This acceptance also requires the same original state and a volume on both sides, so panes,
    // whose volume is null, fail on any revision change.
    if (node.data() != null && node.data().revision() != node.revision()) {
      // A newer revision is still acceptable when its volume surfaces are unchanged.
      GlassVolume previous = node.visual().volume();
      GlassVolume current = node.data().visual().volume();
      return node.visual().original() == node.data().original()
          && previous != null && current != null
          && previous.surfaces().equals(current.surfaces());
    }
    return true;
  }

  /** Bit index of a side: axis ordinal times two, plus one for the positive direction. */
  private static int face(Direction side) {
    // Axis ordinals are X=0, Y=1, Z=2, so DOWN is 2, UP is 3 and NORTH (negative Z) is 4; XOR with
    // 1 yields the opposite side.
    return side.getAxis().ordinal() * 2
        + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0);
  }

  private static GlassData.Visual pristine(BlockState original) {
    // A pane lies along X when it connects east or west, or when it has no north or south
    // connection; only non-pane blocks get a pristine volume.
    boolean pane = original.getBlock() instanceof IronBarsBlock;
    return new GlassData.Visual(original, GlassState.pristine(),
        pane && (original.getValue(IronBarsBlock.EAST)
            || original.getValue(IronBarsBlock.WEST)
            || (!original.getValue(IronBarsBlock.NORTH)
            && !original.getValue(IronBarsBlock.SOUTH))), GlassState.pristine(),
        pane ? null : GlassVolume.pristine());
  }

  private static GlassData.Visual empty(GlassData.Visual value) {
    // Same shape with every part destroyed, used as the starting lower bound for rooted material.
    return new GlassData.Visual(value.original(), value.glass().destroy(),
        value.alongX(), value.crossGlass().destroy(),
        value.volume() == null ? null : value.volume().destroy());
  }

  static double material(GlassData.Visual value) {
    if (value.volume() != null) {
      // Volumes report their remaining volume directly; panes sum the material of each present arm
      // plane.
      return value.volume().remainingVolume();
    }
    double area = 0.0;
    for (boolean alongX : new boolean[] {true, false}) {
      BlockState state = value.original();
      boolean low = state.getValue(alongX ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
      boolean high = state.getValue(alongX ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
      if (low || high || (alongX && !state.getValue(IronBarsBlock.NORTH)
          && !state.getValue(IronBarsBlock.SOUTH))) {
        // An unconnected end stops at the centre post, 0.4375 to 0.5625; for example, an X arm
        // connected only west spans 0.0 to 0.5625. The X plane is also counted for an unconnected
        // post.
        double lo = low ? 0.0 : 0.4375;
        double hi = high ? 1.0 : 0.5625;
        GlassState glass = alongX == value.alongX() ? value.glass() : value.crossGlass();
        area += StructuralIntegrity.material(glass, lo, hi);
      }
    }
    return area;
  }

  /** @return supported result, or the input when the graph is incomplete or the update budget runs out */
  GlassData.Visual apply(GlassData.Visual value, double threshold) {
    // An empty rooted map means only frame sides can give support.
    GlassData.Visual direct = retain(value, nodes.get(origin), Map.of(), threshold);
    // Within 1e-10, no material was lost to frame-only support, so the graph walk is skipped and
    // validation can narrow to the frame.
    if (material(direct) >= material(value) - 1e-10) {
      frameOnly = true;
      return direct;
    }
    // Without the whole graph, support through glass cannot be established, so the damage is left
    // as given.
    if (!complete) {
      return value;
    }
    // rooted holds, per node, the material currently shown to reach a frame; it starts fully
    // destroyed and only grows.
    Map<BlockPos, GlassData.Visual> rooted = new HashMap<>();
    ArrayDeque<BlockPos> queue = new ArrayDeque<>(nodes.keySet());
    Set<BlockPos> pending = new HashSet<>(nodes.keySet());
    for (Node node : nodes.values()) {
      rooted.put(node.pos(), empty(node.visual()));
    }
    int updates = 0;
    // Worklist fixpoint: each pop recomputes a node from its neighbours' rooted material with
    // threshold 0. A gain of more than 1e-10 requeues the node and its graph neighbours, while
    // pending keeps each position queued at most once.
    while (!queue.isEmpty()) {
      if (++updates > MAX_UPDATES) {
        return value;
      }
      BlockPos pos = queue.remove();
      pending.remove(pos);
      Node node = nodes.get(pos);
      // Only the origin uses the new damaged value; every other node starts from its captured
      // visual.
      GlassData.Visual original = pos.equals(origin) ? value : node.visual();
      GlassData.Visual next = retain(original, node, rooted, 0.0);
      if (!(material(next) <= material(rooted.get(pos))
          + 1e-10)) {
        rooted.put(pos, next);
        if (pending.add(pos)) {
          queue.add(pos);
        }
        for (Direction side : Direction.values()) {
          BlockPos adjacent = pos.relative(side);
          if (nodes.containsKey(adjacent) && pending.add(adjacent)) {
            queue.add(adjacent);
          }
        }
      }
    }
    // The final pass applies the caller's threshold to the origin against the settled rooted map.
    return retain(value, nodes.get(origin), rooted, threshold);
  }

  private static GlassData.Visual retain(GlassData.Visual value, Node node,
      Map<BlockPos, GlassData.Visual> rooted, double threshold) {
    // A frame side contributes its whole unit face. A glass neighbour contributes the material on
    // its facing side, which is the index XOR 1. Sides with neither are skipped.
    Map<GlassVolume.Face, List<List<Polygons.P>>> contacts = new EnumMap<>(
        GlassVolume.Face.class);
    List<GlassState.Line> xLines = new ArrayList<>();
    List<GlassState.Line> zLines = new ArrayList<>();
    for (Direction side : Direction.values()) {
      int axis = side.getAxis().ordinal();
      int depth = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
      GlassData.Visual neighbour = rooted.get(node.pos().relative(side));
      boolean frame = (node.frame() & (1 << face(side))) != 0;
      if (!frame && (neighbour == null
          || material(neighbour) < 1e-10)) {
        continue;
      }
      if (value.volume() != null) {
        contacts.put(GlassVolume.Face.values()[face(side)],
            frame ? List.of(Polygons.UNIT)
                : faceMaterial(neighbour, face(side) ^ 1));
      } else {
        // For panes, X sides give vertical support lines at x=depth on the X plane and Z sides on
        // the Z plane. Top and bottom give horizontal lines on both planes.
        if (axis == 0) {
          add(xLines, depth, true, frame ? null : neighbour, true, 1 - depth);
        }
        if (axis == 2) {
          add(zLines, depth, true, frame ? null : neighbour, false, 1 - depth);
        }
        if (axis == 1) {
          add(xLines, depth, false, frame ? null : neighbour, true, 1 - depth);
          add(zLines, depth, false, frame ? null : neighbour, false, 1 - depth);
        }
      }
    }
    if (value.volume() != null) {
      return new GlassData.Visual(value.original(), value.glass(), value.alongX(),
          value.crossGlass(), value.volume().supported(contacts, threshold));
    }
    // The node's own rooted visual lets one plane support the other where they cross.
    GlassData.Visual junction = rooted.get(node.pos());
    GlassState xPlane = plane(value, junction, true, threshold, xLines);
    GlassState zPlane = plane(value, junction, false, threshold, zLines);
    return new GlassData.Visual(value.original(), value.alongX() ? xPlane : zPlane,
        value.alongX(), value.alongX() ? zPlane : xPlane, null);
  }

  private static List<List<Polygons.P>> faceMaterial(GlassData.Visual value,
      int index) {
    GlassVolume.Face face = GlassVolume.Face.values()[index];
    if (value.volume() != null) {
      return value.volume().clipFace(face, Polygons.UNIT);
    }
    List<List<Polygons.P>> result = new ArrayList<>();
    for (boolean alongX : new boolean[] {true, false}) {
      BlockState state = value.original();
      boolean low = state.getValue(alongX ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
      boolean high = state.getValue(alongX ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
      // An arm counts only when present and lying in the face's plane, or when the face is the top
      // or bottom. A side face also needs the arm to reach it: lo 0 for depth 0, hi 1 for depth 1.
      if (!(low || high || (alongX && !state.getValue(IronBarsBlock.NORTH)
          && !state.getValue(IronBarsBlock.SOUTH)))
          || face.axis != (alongX ? 0 : 2) && face.axis != 1) {
        continue;
      }
      double lo = low ? 0.0 : 0.4375;
      double hi = high ? 1.0 : 0.5625;
      if (face.axis != 1 && (face.depth == 0 ? lo > 0.0 : hi < 1.0)) {
        continue;
      }
      GlassState glass = alongX == value.alongX() ? value.glass() : value.crossGlass();
      GlassState.Line probe = face.axis == 1
          ? new GlassState.Line(new Polygons.P(lo, face.depth), new Polygons.P(hi, face.depth))
          : new GlassState.Line(new Polygons.P(face.depth, 0.0), new Polygons.P(face.depth, 1.0));
      for (int i = 0; i < glass.fragments().size(); i++) {
        if (glass.removed(i)) {
          continue;
        }
        GlassState.Line clip = Polygons.clip(probe, glass.fragments().get(i));
        if (clip == null) {
          continue;
        }
        double start = face.axis == 1 ? clip.a().x() : clip.a().y();
        double end = face.axis == 1 ? clip.b().x() : clip.b().y();
        // Each surviving fragment becomes a 2/16-wide strip: on the top or bottom of an X arm the
        // clipped span runs along u; otherwise the span runs along v and u is fixed at the centre.
        double u0 = face.axis == 1 && alongX ? start : 0.4375;
        double u1 = face.axis == 1 && alongX ? end : 0.5625;
        double v0 = face.axis == 1 && alongX ? 0.4375 : start;
        double v1 = face.axis == 1 && alongX ? 0.5625 : end;
        result.add(List.of(new Polygons.P(u0, v0), new Polygons.P(u1, v0),
            new Polygons.P(u1, v1), new Polygons.P(u0, v1)));
      }
    }
    return result;
  }

  private static void add(List<GlassState.Line> lines, double at,
      boolean vertical, GlassData.Visual other, boolean alongX, double opposite) {
    // Frame support is a full edge line at the side's coordinate.
    if (other == null) {
      lines.add(vertical
          ? new GlassState.Line(new Polygons.P(at, 0.0), new Polygons.P(at, 1.0))
          : new GlassState.Line(new Polygons.P(0.0, at), new Polygons.P(1.0, at)));
      return;
    }
    // Gives the neighbour's face index: for a west side, depth 0 makes opposite 1, so 0*2+1 = 1
    // selects the neighbour's east face.
    int index = (vertical ? alongX ? 0 : 2 : 1) * 2 + (int) opposite;
    for (List<Polygons.P> surface : faceMaterial(other, index)) {
      // The neighbour's material is sampled along the centre line, and its extent becomes a
      // support line at this block's edge.
      GlassState.Line probe = vertical
          ? new GlassState.Line(new Polygons.P(0.5, 0.0), new Polygons.P(0.5, 1.0))
          : alongX ? new GlassState.Line(new Polygons.P(0.0, 0.5), new Polygons.P(1.0, 0.5))
          : new GlassState.Line(new Polygons.P(0.5, 0.0), new Polygons.P(0.5, 1.0));
      GlassState.Line clip = Polygons.clip(probe, surface);
      if (clip != null) {
        lines.add(vertical
            ? new GlassState.Line(new Polygons.P(at, clip.a().y()),
                new Polygons.P(at, clip.b().y()))
            : alongX ? new GlassState.Line(new Polygons.P(clip.a().x(), at),
                new Polygons.P(clip.b().x(), at))
            : new GlassState.Line(new Polygons.P(clip.a().y(), at),
                new Polygons.P(clip.b().y(), at)));
      }
    }
  }

  private static GlassState plane(GlassData.Visual view, GlassData.Visual rooted,
      boolean alongX, double threshold, List<GlassState.Line> supports) {
    BlockState state = view.original();
    boolean low = state.getValue(alongX ? IronBarsBlock.WEST : IronBarsBlock.NORTH);
    boolean high = state.getValue(alongX ? IronBarsBlock.EAST : IronBarsBlock.SOUTH);
    GlassState old = alongX == view.alongX() ? view.glass() : view.crossGlass();
    // A plane with no arm is returned untouched.
    if (!(low || high || (alongX && !state.getValue(IronBarsBlock.NORTH)
        && !state.getValue(IronBarsBlock.SOUTH)))) {
      return old;
    }
    double lo = low ? 0.0 : 0.4375;
    double hi = high ? 1.0 : 0.5625;
    // Full-width arms need no trimming; others are cut to the arm's span.
    GlassState bounded = lo == 0.0 && hi == 1.0 ? old : old.retain(List.of(List.of(
        new Polygons.P(lo, 0.0), new Polygons.P(hi, 0.0),
        new Polygons.P(hi, 1.0), new Polygons.P(lo, 1.0))));
    boolean cross = alongX
        ? state.getValue(IronBarsBlock.NORTH) || state.getValue(IronBarsBlock.SOUTH)
        : state.getValue(IronBarsBlock.WEST) || state.getValue(IronBarsBlock.EAST);
    // When the pane also connects across, fragments of the crossing plane at its centre line x=0.5
    // act as supports.
    if (cross && rooted != null) {
      // Picks whichever of the rooted visual's two planes lies on the other axis.
      GlassState other = alongX == rooted.alongX() ? rooted.crossGlass() : rooted.glass();
      for (int i = 0; i < other.fragments().size(); i++) {
        if (other.removed(i)) {
          continue;
        }
        GlassState.Line clip = Polygons.clip(
            new GlassState.Line(new Polygons.P(0.5, 0.0), new Polygons.P(0.5, 1.0)),
            other.fragments().get(i));
        if (clip != null) {
          supports.add(new GlassState.Line(new Polygons.P(0.5, clip.a().y()),
              new Polygons.P(0.5, clip.b().y())));
        }
      }
    }
    // The arm width passes on as hi - lo: 1.0 when both ends connect, 0.5625 for one end, 0.125
    // for a bare post.
    return bounded.supported(supports, hi - lo, threshold);
  }

}
