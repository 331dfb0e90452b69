/*
 * Decides which parts of a damaged glass block stay standing by capturing how its six neighbours
 * can hold it up. capture takes a snapshot of each neighbour. It records a boundary for every
 * loaded neighbour that is glass or passes the m_60783_ test, and builds a bitmask of supporting
 * cube faces. apply then either trims a full-block volume against that mask, or, for a pane, turns
 * each boundary into support lines on the x and z planes before asking each plane's glass state
 * for its supported remainder. valid lets callers reuse a capture only while re-reading the
 * neighbours yields equal snapshots.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.Polygons;
import dev.pridetec.forge.GlassData.Visual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

final class GlassSupport {
  /**
   * Neighbours able to give support, in Direction.values() order, each with its axis index and a
   * depth of 1 for the positive side or 0 otherwise.
   */
  private final List<Boundary> boundaries;
  /**
   * Bit axis * 2 + depth is set for each supporting face; a glass neighbour sets its bit only
   * while it has material left.
   */
  private final int cubeFaces;

  private record Boundary(int axis, int depth, GlassData.Visual neighbour) {}
  /** A neighbour as captured: loaded, its state, its glass data and that data's revision. */
  private record Seen(BlockPos pos, boolean loaded, BlockState state, GlassData data, long revision) {}
  private final List<Seen> seen;

  private GlassSupport(List<Boundary> boundaries, int cubeFaces, List<Seen> seen) {
    this.boundaries = boundaries;
    this.cubeFaces = cubeFaces;
    this.seen = seen;
  }

  static GlassSupport capture(ServerLevel level, BlockPos pos, BlockState state, Visual before) {
    List<Boundary> boundaries = new ArrayList<>(6);
    List<Seen> seen = new ArrayList<>(6);
    int faces = 0;
    for (Direction d : Direction.values()) {
      BlockPos neighbour = pos.m_121945_(d);
      Seen now = seen(level, neighbour);
      seen.add(now);
      // Unloaded neighbours are still recorded so that valid notices when they load, but they give
      // no support.
      if (!now.loaded()) {
        continue;
      }
      BlockState other = now.state();
      GlassData data = now.data();
      boolean glass = data != null || PaneImpacts.eligible(other);
      // A neighbour that is not glass counts only when m_60783_ holds for its side given by
      // d.m_122424_().
      if (!glass && !other.m_60783_(level, neighbour, d.m_122424_())) continue;
      int axis = d.m_122434_().ordinal();
      int depth = d.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : 0;
      // For example, a neighbour in the positive direction on axis 2 sets bit 5, value 32; glass
      // data with no remaining material adds a boundary but no face bit.
      if (data == null || data.remainingMaterial() > 0.0) faces |= 1 << (axis * 2 + depth);
      boundaries.add(new Boundary(axis, depth, data == null ? null : data.visual()));
    }
    return new GlassSupport(List.copyOf(boundaries), faces, List.copyOf(seen));
  }

  /** Still valid while every neighbour is as it was captured. */
  boolean valid(ServerLevel level) {
    // Record equality compares load state, block state, the data object and its revision, so any
    // change to these forces a new capture.
    for (Seen s : seen) if (!s.equals(seen(level, s.pos()))) return false;
    return true;
  }

  private static Seen seen(ServerLevel level, BlockPos pos) {
    boolean loaded = level.m_46805_(pos);
    GlassData data = loaded && level.m_7702_(pos) instanceof GlassData g ? g : null;
    // Unloaded positions get null state and data, and revision 0.
    return new Seen(pos, loaded, loaded ? level.m_8055_(pos) : null, data, data == null ? 0 : data.revision());
  }

  static double material(Visual value) {
    return GlassData.material(value);
  }

  /**
   * Appends the part of the plane edge at coordinate at that the neighbour supports. A non-glass
   * block (null) or a full-block volume supports the whole edge, and a pane that does not reach
   * this plane supports none of it. Otherwise the span where each remaining fragment of the
   * neighbour's matching plane meets its own edge at opposite is projected onto this edge.
   */
  private static void add(
      List<GlassState.Line> lines,
      double at,
      boolean vertical,
      Visual other,
      boolean alongX,
      double opposite) {
    GlassState.Line edge =
        vertical
            ? new GlassState.Line(new Polygons.P(at, 0), new Polygons.P(at, 1))
            : new GlassState.Line(new Polygons.P(0, at), new Polygons.P(1, at));
    if (other == null || other.volume() != null) {
      lines.add(edge);
      return;
    }
    BlockState original = other.original();
    // The x plane counts as present when the neighbour connects on f_52310_ or f_52312_ or has
    // neither f_52309_ nor f_52311_; the z plane only when it connects on f_52309_ or f_52311_.
    boolean present =
        alongX
            ? original.m_61143_(IronBarsBlock.f_52310_)
                || original.m_61143_(IronBarsBlock.f_52312_)
                || (!original.m_61143_(IronBarsBlock.f_52309_)
                    && !original.m_61143_(IronBarsBlock.f_52311_))
            : original.m_61143_(IronBarsBlock.f_52309_) || original.m_61143_(IronBarsBlock.f_52311_);
    if (!present) return;
    GlassState glass = alongX == other.alongX() ? other.glass() : other.crossGlass();
    for (int i = 0; i < glass.fragments().size(); i++) {
      if (glass.removed(i)) continue;
      GlassState.Line probe =
          vertical
              ? new GlassState.Line(new Polygons.P(opposite, 0), new Polygons.P(opposite, 1))
              : new GlassState.Line(new Polygons.P(0, opposite), new Polygons.P(1, opposite));
      GlassState.Line clip = Polygons.clip(probe, glass.fragments().get(i));
      // For a neighbour on the positive side, at is 1 and opposite is 0: a fragment meeting the
      // neighbour's x = 0 edge from y 0.2 to 0.6 yields support from (1, 0.2) to (1, 0.6).
      if (clip != null)
        lines.add(
            vertical
                ? new GlassState.Line(new Polygons.P(at, clip.a().y()), new Polygons.P(at, clip.b().y()))
                : new GlassState.Line(new Polygons.P(clip.a().x(), at), new Polygons.P(clip.b().x(), at)));
    }
  }

  Visual apply(Visual value, double threshold) {
    if (value.volume() != null) {
      // Full-block volumes use only the face mask, not edge lines.
      GlassVolume volume = value.volume().supported(cubeFaces, threshold);
      return new Visual(value.original(), value.glass(), value.alongX(), value.crossGlass(), volume);
    }
    List<GlassState.Line> x = new ArrayList<>(), z = new ArrayList<>();
    for (Boundary edge : boundaries) {
      int axis = edge.axis(), depth = edge.depth();
      // Axis 0 neighbours meet the x plane's vertical edges, axis 2 neighbours meet the z plane's,
      // and axis 1 neighbours meet the top or bottom edge (y = depth) of both planes.
      if (axis == 0) add(x, depth, true, edge.neighbour(), true, 1 - depth);
      if (axis == 2) add(z, depth, true, edge.neighbour(), false, 1 - depth);
      if (axis == 1) {
        add(x, depth, false, edge.neighbour(), true, 1 - depth);
        add(z, depth, false, edge.neighbour(), false, 1 - depth);
      }
    }
    GlassState a = plane(value, true, threshold, x);
    GlassState b = plane(value, false, threshold, z);
    // As in the input, glass stays the plane matching alongX and crossGlass holds the other.
    return new Visual(value.original(), value.alongX() ? a : b, value.alongX(), value.alongX() ? b : a, null);
  }

  private GlassState plane(
      Visual view, boolean alongX, double threshold, List<GlassState.Line> boundary) {
    BlockState state = view.original();
    boolean low = state.m_61143_(alongX ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
    boolean high = state.m_61143_(alongX ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
    GlassState old = alongX == view.alongX() ? view.glass() : view.crossGlass();
    // A plane with no connections is returned untouched, except the x plane of a block with no
    // connection at all, which is still checked.
    if (!low
        && !high
        && (!alongX
            || state.m_61143_(IronBarsBlock.f_52309_)
            || state.m_61143_(IronBarsBlock.f_52311_))) {
      return old;
    }
    // A side without a connection stops at the edge of the centre strip; with only the low side
    // connected, for example, the strip runs from 0 to 9/16.
    double lo = low ? 0.0 : 7.0 / 16.0, hi = high ? 1.0 : 9.0 / 16.0;
    GlassState bounded =
        lo == 0.0 && hi == 1.0
            ? old
            : old.retain(List.of(List.of(
                new Polygons.P(lo, 0), new Polygons.P(hi, 0),
                new Polygons.P(hi, 1), new Polygons.P(lo, 1))));
    List<GlassState.Line> supports = new ArrayList<>(boundary);
    boolean cross =
        alongX
            ? state.m_61143_(IronBarsBlock.f_52309_) || state.m_61143_(IronBarsBlock.f_52311_)
            : state.m_61143_(IronBarsBlock.f_52312_) || state.m_61143_(IronBarsBlock.f_52310_);
    // Where a crossing plane exists, its remaining glass on the centre line x = 0.5 supports this
    // strip along its inner edges lo and hi over the same heights.
    if (cross) {
      GlassState other = alongX == view.alongX() ? view.crossGlass() : view.glass();
      for (int i = 0; i < other.fragments().size(); i++) {
        if (other.removed(i)) continue;
        GlassState.Line clip = Polygons.clip(
            new GlassState.Line(new Polygons.P(.5, 0), new Polygons.P(.5, 1)), other.fragments().get(i));
        if (clip == null) continue;
        if (lo > 0) {
          supports.add(new GlassState.Line(new Polygons.P(lo, clip.a().y()), new Polygons.P(lo, clip.b().y())));
        }
        if (hi < 1) {
          supports.add(new GlassState.Line(new Polygons.P(hi, clip.a().y()), new Polygons.P(hi, clip.b().y())));
        }
      }
    }
    // An intact plane needs no support check.
    if (bounded.remainingArea() >= hi - lo - 1.0e-10) return bounded;
    // Only a damaged strip reaches this point; the strip's full area hi - lo is passed along with
    // the supports and threshold.
    return bounded.supported(supports, hi - lo, threshold);
  }
}
