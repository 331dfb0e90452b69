/*
 * Turns each finished explosion into glass impacts instead of plain block removal. finalizeBlast
 * takes eligible glass out of the explosion's affected list and admits up to TARGET_CAP panes
 * through PaneImpacts, scaled by GameplayRules energy and line-of-sight exposure. If the cap is
 * not reached, it queues a Scan for the level, and tick resumes a cube search around the origin on
 * later ticks. beforeGlassChange snapshots glass about to change near pending scans, so rays use
 * the geometry from before the blast. captureCandidates must run at detonation for finalizeBlast
 * to spot positions removed from the list afterwards.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.forge.mixin.ExplosionAccess;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.level.ExplosionEvent;

public final class ExplosionHooks {
    /**
     * Upper bound on successful admissions per explosion, shared by the immediate pass and the
     * deferred scan.
     */
    public static final int TARGET_CAP = 256;

    /**
     * Explosions already finalized; repeat calls for the same instance return early, and weak keys
     * drop entries once the explosion is unreferenced.
     */
    private static final Set<Explosion> SEEN = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<Explosion, Set<BlockPos>> CANDIDATES = new WeakHashMap<>();

    public static void captureCandidates(ExplosionEvent.Detonate e) {
        CANDIDATES.put(e.getExplosion(), new HashSet<>(e.getAffectedBlocks()));
    }

    /**
     * Deferred scans per level, processed head first by tick; finalizeBlast queues at most 16 per
     * level and drops extras.
     */
    private static final Map<ServerLevel, ArrayDeque<Scan>> SCANS = new WeakHashMap<>();

    private static final class Scan {
        final Explosion blast;
        final Vec3 origin;
        final double radius;
        final GameplayConfig config;
        final Map<BlockPos, Shield> shield = new HashMap<>();
        final Set<BlockPos> seen = new HashSet<>();
        final Iterator<BlockPos> positions;
        int admitted;

        Scan(Explosion blast, Vec3 origin, double radius, GameplayConfig config) {
            this.blast = blast;
            this.origin = origin;
            this.radius = radius;
            this.config = config;
            // The cube reaches twice the radius on each side: radius 3.5 gives r = 7, so 15
            // positions per axis, of which only those inside the sphere of radius 2·radius are
            // kept.
            int r = (int) Math.ceil(radius * 2.0);
            BlockPos center = BlockPos.m_274446_(origin);
            this.positions = BlockPos.m_121940_(center.m_7918_(-r, -r, -r), center.m_7918_(r, r, r)).iterator();
        }
    }

    private record Shield(BlockState state, VoxelShape shape) {}

    /**
     * The first snapshot of a position wins, so a later change cannot replace the geometry
     * recorded before it.
     */
    private static void remember(ServerLevel level, Scan scan, BlockPos pos) {
        if (scan.shield.containsKey(pos)) return;
        BlockState state = level.m_8055_(pos);
        scan.shield.put(pos.m_7949_(), new Shield(state, state.m_60812_(level, pos)));
    }

    public static void beforeGlassChange(ServerLevel level, BlockPos pos) {
        ArrayDeque<Scan> scans = SCANS.get(level);
        if (scans == null) return;

        for (Scan scan : scans)
            if (Vec3.m_82512_(pos).m_82557_(scan.origin) <= scan.radius * scan.radius * 4.0) remember(level, scan, pos);
    }

    public static void unload(ServerLevel level) {
        SCANS.remove(level);
    }

    public static boolean pending(ServerLevel level) {
        ArrayDeque<Scan> queue = SCANS.get(level);
        return queue != null && !queue.isEmpty();
    }

    public static void tick(ServerLevel level) {
        ArrayDeque<Scan> queue = SCANS.get(level);
        if (queue == null) return;

        int scanned = 0;
        int targets = 0;
        // Each call stops after 2048 positions or 8 admission attempts, spreading a large blast
        // over several ticks; targets counts attempts, not successful admissions.
        while (!queue.isEmpty() && scanned < 2048 && targets < 8) {
            Scan scan = queue.peek();
            // A capped or exhausted scan is dropped, and the loop continues with the next scan
            // inside the same budget.
            if (scan.admitted >= TARGET_CAP || !scan.positions.hasNext()) {
                queue.remove();
                continue;
            }

            BlockPos pos = scan.positions.next().m_7949_();
            scanned++;
            if (!level.m_46805_(pos) || Vec3.m_82512_(pos).m_82557_(scan.origin) >= scan.radius * scan.radius * 4.0) continue;

            // seen.add rejects positions handled by finalizeBlast or removed from the affected
            // list by other code.
            if (PaneImpacts.eligibleAt(level, pos) && scan.seen.add(pos)) {
                targets++;
                admit(level, scan, pos);
            }
        }

        if (queue.isEmpty()) SCANS.remove(level);
    }

    private static void admit(ServerLevel level, Scan scan, BlockPos pos) {
        Vec3 target = Vec3.m_82512_(pos);
        double distance = target.m_82554_(scan.origin);
        double exposure = exposure(level, scan.origin, target, pos, scan.shield);
        // Zero exposure means all three rays hit another block first.
        if (exposure == 0) return;
        double energy = GameplayRules.explosionEnergy(scan.radius, distance, exposure);
        if (energy <= 0) return;
        Vec3 direction = target.m_82546_(scan.origin);
        // A pane centered on the origin has no direction, so it defaults to +Z to keep
        // normalization from dividing by zero.
        if (direction.m_82556_() < 1.0e-8) direction = new Vec3(0, 0, 1);
        // Passes the offset from the origin to a point 0.75 blocks past the pane center along the
        // blast direction; admitted grows only when enqueueExplosion returns true.
        if (PaneImpacts.enqueueExplosion(
                level,
                pos,
                scan.origin,
                target.m_82549_(direction.m_82541_().m_82490_(0.75)).m_82546_(scan.origin),
                new GameplayRules.SourceFacts(GameplayRules.Source.EXPLOSION, 0.0, energy, 0),
                scan.config,
                scan.blast,
                false
        )) scan.admitted++;
    }

    public static void finalizeBlast(Explosion ex, ServerLevel level) {
        // Returns when the pridetec.disableImpacts system property is set, explosion damage is
        // off, or the explosion keeps blocks.
        if (Boolean.getBoolean("pridetec.disableImpacts") || !GlassConfig.current().explosions()) return;
        if (((ExplosionAccess) ex).glass$blockInteraction() == Explosion.BlockInteraction.KEEP) return;
        if (!SEEN.add(ex)) return;

        GameplayConfig config = GlassConfig.current();
        long root = ImpactMetrics.currentId() != 0L ? ImpactMetrics.currentId() : ImpactMetrics.nextId();
        var stamp = ImpactMetrics.begin(root, "server", "blast_capture");
        try {
            Scan scan = new Scan(ex, ex.getPosition(), ((ExplosionAccess) ex).glass$radius(), config);

            // Positions in the detonation copy but no longer in the affected list are marked seen,
            // so neither pass admits them.
            Set<BlockPos> candidates = CANDIDATES.remove(ex);
            if (candidates != null) {
                for (BlockPos p : ex.m_46081_()) candidates.remove(p);
                scan.seen.addAll(candidates);
            }

            // Eligible glass is removed from the affected list even after the cap is reached, so
            // the explosion never destroys it directly; its state is recorded first.
            for (Iterator<BlockPos> it = ex.m_46081_().iterator(); it.hasNext();) {
                BlockPos pos = it.next();
                if (!level.m_46805_(pos) || !PaneImpacts.eligibleAt(level, pos)) continue;
                remember(level, scan, pos);
                it.remove();
                if (scan.admitted >= TARGET_CAP || !scan.seen.add(pos)) continue;
                admit(level, scan, pos);
            }

            // The remaining affected blocks that pass the state check are snapshotted so that
            // deferred rays still see them.
            if (scan.admitted < TARGET_CAP) {
                for (BlockPos pos : ex.m_46081_())
                    if (level.m_46805_(pos) && !level.m_8055_(pos).m_60795_()) remember(level, scan, pos);

                ArrayDeque<Scan> queue = SCANS.computeIfAbsent(level, ignored -> new ArrayDeque<>());
                if (queue.size() < 16) queue.add(scan);
            }
        } finally {
            ImpactMetrics.end(stamp);
        }
    }

    private static double exposure(ServerLevel level, Vec3 origin, Vec3 center, BlockPos pos, Map<BlockPos, Shield> shield) {
        // Answers from the recorded snapshots first and then from the live level, with a fixed
        // default block where the level check fails.
        BlockGetter snapshot = new BlockGetter() {
            @Override
            public BlockEntity m_7702_(BlockPos p) {
                return level.m_46805_(p) ? level.m_7702_(p) : null;
            }

            @Override
            public BlockState m_8055_(BlockPos p) {
                return shield.containsKey(p) ? shield.get(p).state() : level.m_46805_(p) ? level.m_8055_(p) : Blocks.f_50752_.m_49966_();
            }

            @Override
            public FluidState m_6425_(BlockPos p) {
                return m_8055_(p).m_60819_();
            }

            @Override
            public BlockHitResult m_45558_(Vec3 start, Vec3 end, BlockPos p, VoxelShape shape, BlockState state) {
                Shield saved = shield.get(p);
                return saved == null ? BlockGetter.super.m_45558_(start, end, p, shape, state) : saved.shape().m_83220_(start, end, p);
            }

            @Override public int m_141928_() { return level.m_141928_(); }
            @Override public int m_141937_() { return level.m_141937_(); }
        };

        int clear = 0;
        for (int i = 0; i < 3; i++) {
            // Rays go to the center and to points offset by (0.3, 0.25, 0) and (-0.3, -0.25, 0).
            Vec3 target = center.m_82520_(i == 1 ? 0.3 : i == 2 ? -0.3 : 0.0, i == 1 ? 0.25 : i == 2 ? -0.25 : 0.0, 0.0);
            BlockHitResult hit = snapshot.m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
            // A ray is clear if it misses or first hits the pane itself; two clear rays give 2/3 ≈
            // 0.667.
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(pos)) clear++;
        }
        return clear / 3.0;
    }

    private ExplosionHooks() {}
}
