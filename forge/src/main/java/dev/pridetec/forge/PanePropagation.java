/*
 * Spreads an impact from one glass block to its side neighbours by queuing follow-up impacts
 * through PaneImpacts. spread walks every direction, skips those along the impact plane's axis,
 * filters neighbours by load state, eligibility and GameplayRules.propagates, then queues either a
 * shockwave impact for bullets or a weaker propagation impact for other sources. When the source
 * is an IronBarsBlock, isConnected and samePaneAxis decide whether a neighbouring pane is
 * geometrically linked. Both infer which way a pane runs from its arm properties.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ShockwaveRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Adjacent pane propagation and shockwave pressure. */
public final class PanePropagation {
    /** Enqueues follow-up impacts on the eligible neighbours of {@code source} beside its plane. */
    public static void spread(ServerLevel level, BlockPos source, BlockState sourceState, Vec3 contact,
            Vec3 direction, double energy, GameplayConfig config, Entity projectile,
            int axis, GameplayRules.Source sourceKind) {
        // Bullet sources always spread as a shockwave, even when config.propagation() is off;
        // every other source needs that flag.
        boolean shockwave = sourceKind == GameplayRules.Source.BULLET;
        if (!shockwave && !config.propagation()) return;
        boolean originPane = sourceState.m_60734_() instanceof IronBarsBlock;
        // axis indexes Direction.Axis.values(), so it must be 0, 1 or 2, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        Direction.Axis paneAxis = Direction.Axis.values()[axis];

        for (Direction neighborDirection : Direction.values()) {
            // Steps along the plane's own axis are skipped, leaving the four directions that lie
            // in the plane.
            if (neighborDirection.m_122434_() == paneAxis) continue;
            BlockPos neighbor = source.m_121945_(neighborDirection);
            // Neighbours failing level.m_46805_ or PaneImpacts.eligibleAt are dropped before their
            // state is read.
            if (!level.m_46805_(neighbor) || !PaneImpacts.eligibleAt(level, neighbor)) continue;
            // A neighbour that already holds GlassData is judged by its stored original state
            // rather than its current block state.
            BlockState state = level.m_7702_(neighbor) instanceof GlassData data
                ? data.original() : level.m_8055_(neighbor);
            // A source that is not a pane is never restricted by geometry; a pane source needs a
            // connected neighbour.
            boolean geometryAllowed = !originPane || isConnected(sourceState, state, neighborDirection, paneAxis)
                // A shockwave also reaches panes in the same plane that are not joined by arms.
                || (shockwave && samePaneAxis(sourceState, state, paneAxis));
            // The same-block test and the geometry result go to GameplayRules.propagates, which
            // makes the final decision.
            if (!GameplayRules.propagates(true, true, state.m_60734_() == sourceState.m_60734_(), geometryAllowed)) continue;

            if (shockwave) {
                // Project the contact point onto the neighbouring pane.
                Vec3 localContact = contact.m_82546_(Vec3.m_82528_(neighbor));
                double contactU = ShockwaveRules.coordinate(localContact.f_82479_);
                double contactV = ShockwaveRules.coordinate(localContact.f_82480_);
                double contactW = ShockwaveRules.coordinate(localContact.f_82481_);
                // For a pane neighbour, the coordinate along its run is clamped inside the glass
                // it actually has, 0.015 from each edge: a post with no arms on that run allows
                // 0.4525 to 0.5475, and a pane with both arms allows 0.015 to 0.985.
                if (state.m_60734_() instanceof IronBarsBlock) {
                    boolean zPlane = paneAxis == Direction.Axis.Z;
                    double lo = state.m_61143_(zPlane ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_)
                        ? 0.0 : 0.4375;
                    double hi = state.m_61143_(zPlane ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_)
                        ? 1.0 : 0.5625;
                    if (zPlane) contactU = Math.max(lo + 0.015, Math.min(hi - 0.015, contactU));
                    else contactW = Math.max(lo + 0.015, Math.min(hi - 0.015, contactW));
                }
                Vec3 neighborContact = Vec3.m_82528_(neighbor).m_82520_(contactU, contactV, contactW);
                // Only the gap between the raw local coordinate and its mapped value on the step's
                // own axis counts toward distance; the other two axes are ignored.
                double planeDistance = neighborDirection.m_122434_() == Direction.Axis.X
                    ? Math.pow(localContact.f_82479_ - contactU, 2)
                    : neighborDirection.m_122434_() == Direction.Axis.Y ? Math.pow(localContact.f_82480_ - contactV, 2)
                    : Math.pow(localContact.f_82481_ - contactW, 2);
                double distance = Math.sqrt(planeDistance);
                GlassVolume.Vec3 directionRay = ShockwaveRules.ray(axis,
                    new GlassVolume.Vec3(direction.f_82479_, direction.f_82480_, direction.f_82481_));
                Vec3 ray = new Vec3(directionRay.x(), directionRay.y(), directionRay.z());
                // Centre the contact point on the neighbour's plane.
                if (paneAxis == Direction.Axis.X) neighborContact = new Vec3(neighbor.m_123341_() + 0.5, neighborContact.f_82480_, neighborContact.f_82481_);
                if (paneAxis == Direction.Axis.Y) neighborContact = new Vec3(neighborContact.f_82479_, neighbor.m_123342_() + 0.5, neighborContact.f_82481_);
                if (paneAxis == Direction.Axis.Z) neighborContact = new Vec3(neighborContact.f_82479_, neighborContact.f_82480_, neighbor.m_123343_() + 0.5);
                double falloff = ShockwaveRules.energy(energy, distance);
                // The queued contact sits half a ray length back along the ray from the centred
                // point. It carries the distance falloff from ShockwaveRules.energy as its energy.
                PaneImpacts.enqueue(level, neighbor, neighborContact.m_82546_(ray.m_82490_(0.5)), ray,
                    new GameplayRules.SourceFacts(GameplayRules.Source.SHOCKWAVE, 0, falloff, 0),
                    config, projectile, ItemStack.f_41583_, null, false, true);
            } else {
                // Plain propagation offsets the contact by neighborDirection's m_122436_ vector
                // and keeps the incoming direction. Its energy is 20% of the input capped at 1.5,
                // so energy 5 gives 1.0 and energy 10 gives 1.5.
                Vec3 neighborContact = contact.m_82549_(Vec3.m_82528_(neighborDirection.m_122436_()));
                PaneImpacts.enqueue(level, neighbor, neighborContact, direction,
                    new GameplayRules.SourceFacts(GameplayRules.Source.PROPAGATION, 0,
                        Math.min(1.5, energy * 0.2), 0),
                    config, projectile, ItemStack.f_41583_, null, false, true);
            }
        }
    }

    /**
     * Whether {@code neighbor} is a pane lying in the plane across {@code paneAxis}.
     */
    private static boolean samePaneAxis(BlockState pane, BlockState neighbor,
            Direction.Axis paneAxis) {
        // A post with no arms counts as running along X, so it matches only paneAxis Z. A
        // neighbour with only f_52309_ set gives nx false and nz true, matching only paneAxis X.
        // paneAxis Y always yields false.
        if (!(neighbor.m_60734_() instanceof IronBarsBlock)) return false;
        // Bare posts count as running along X. Otherwise infer whether the neighbor
        // runs along X or Z before comparing it with the pane axis.
        boolean nx = neighbor.m_61143_(IronBarsBlock.f_52310_) || neighbor.m_61143_(IronBarsBlock.f_52312_)
            || (!neighbor.m_61143_(IronBarsBlock.f_52309_) && !neighbor.m_61143_(IronBarsBlock.f_52311_));
        boolean nz = neighbor.m_61143_(IronBarsBlock.f_52309_) || neighbor.m_61143_(IronBarsBlock.f_52311_);
        return (paneAxis == Direction.Axis.Z && nx) || (paneAxis == Direction.Axis.X && nz);
    }

    /**
     * Both panes must run across the plane's axis: along X when the axis is Z, along Z otherwise.
     * For a sideways step, the source's arm toward the neighbour and the neighbour's arm back must
     * both be set. UP and DOWN pass once the run check holds.
     */
    private static boolean isConnected(BlockState source, BlockState neighbor, Direction direction,
            Direction.Axis axis) {
        if (!(neighbor.m_60734_() instanceof IronBarsBlock)) return false;
        boolean zFace = axis == Direction.Axis.Z;
        boolean sourceX = source.m_61143_(IronBarsBlock.f_52310_) || source.m_61143_(IronBarsBlock.f_52312_)
            || (!source.m_61143_(IronBarsBlock.f_52309_) && !source.m_61143_(IronBarsBlock.f_52311_));
        boolean sourceZ = source.m_61143_(IronBarsBlock.f_52309_) || source.m_61143_(IronBarsBlock.f_52311_);
        boolean neighborX = neighbor.m_61143_(IronBarsBlock.f_52310_) || neighbor.m_61143_(IronBarsBlock.f_52312_)
            || (!neighbor.m_61143_(IronBarsBlock.f_52309_) && !neighbor.m_61143_(IronBarsBlock.f_52311_));
        boolean neighborZ = neighbor.m_61143_(IronBarsBlock.f_52309_) || neighbor.m_61143_(IronBarsBlock.f_52311_);
        if (!(zFace ? sourceX && neighborX : sourceZ && neighborZ)) return false;
        return switch (direction) {
            case NORTH -> sourceZ && neighborZ
                && source.m_61143_(IronBarsBlock.f_52309_) && neighbor.m_61143_(IronBarsBlock.f_52311_);
            case SOUTH -> sourceZ && neighborZ
                && source.m_61143_(IronBarsBlock.f_52311_) && neighbor.m_61143_(IronBarsBlock.f_52309_);
            case EAST -> sourceX && neighborX
                && source.m_61143_(IronBarsBlock.f_52310_) && neighbor.m_61143_(IronBarsBlock.f_52312_);
            case WEST -> sourceX && neighborX
                && source.m_61143_(IronBarsBlock.f_52312_) && neighbor.m_61143_(IronBarsBlock.f_52310_);
            case UP, DOWN -> true;
        };
    }

    private PanePropagation() {}
}
