/*
 * Diverts glass out of an explosion's destruction list and re-evaluates it over later server ticks
 * as queued impacts. finalizeBlast builds a Scan for each explosion, pulls eligible glass from the
 * blast's block list, and snapshots blocks before the explosion removes them. tick then drains
 * each level's FIFO of scans within per-tick budgets. For each block it calls admit, which
 * measures line-of-sight exposure against that snapshot and hands the resulting energy to
 * PaneImpacts. beforeGlassChange records glass before it changes, so pending scans still test rays
 * against the old shape.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.ImpactMetrics;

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
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Queues glass impacts from explosions. */
public final class ExplosionHooks {
    /**
     * Upper bound on impacts one scan may enqueue; once admitted reaches it, tick discards the
     * scan.
     */
    public static final int TARGET_CAP = 4096;
    /**
     * Explosions already finalized, held weakly so a repeat finalizeBlast call for the same
     * explosion returns early without keeping the explosion alive.
     */
    private static final Set<Explosion> SEEN =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Copy of each explosion's affected-block list taken at the Detonate event, read once and
     * removed by finalizeBlast.
     */
    private static final Map<Explosion, Set<BlockPos>> CANDIDATES = new WeakHashMap<>();

    public static void captureCandidates(ExplosionEvent.Detonate event) {
        CANDIDATES.put(event.getExplosion(), new HashSet<>(event.getAffectedBlocks()));
    }

    /**
     * Pending scans per level in arrival order; tick only works on the head scan until that scan
     * finishes.
     */
    private static final Map<ServerLevel, ArrayDeque<Scan>> SCANS = new WeakHashMap<>();

    /**
     * Resumable state for one explosion: queued glass positions come first, then a cube iterator,
     * checked against per-position snapshots of blocks as they stood before removal.
     */
    private static final class Scan {
        final Explosion blast;
        final Vec3 origin;
        final double radius;
        final GameplayConfig config;
        /**
         * Saved state and collision shape by position; remember keeps the first entry recorded for
         * a position.
         */
        final Map<BlockPos, Shield> shield = new HashMap<>();
        /**
         * Positions already evaluated, plus ones pre-excluded by finalizeBlast, so each position
         * is admitted at most once.
         */
        final Set<BlockPos> seen = new HashSet<>();
        final ArrayDeque<BlockPos> candidates = new ArrayDeque<>();
        final Iterator<BlockPos> positions;
        /**
         * Counts impacts that PaneImpacts accepted, not positions tried.
         */
        int admitted;

        Scan(Explosion blast, Vec3 origin, double radius, GameplayConfig config) {
            this.blast = blast;
            this.origin = origin;
            this.radius = radius;
            this.config = config;
            // The cube half-width is twice the radius, rounded up: radius 4 gives r = 8, a 17 by
            // 17 by 17 cube of 4913 positions, covering the 2 × radius reach tested in tick.
            int r = (int) Math.ceil(radius * 2.0);
            BlockPos c = BlockPos.containing(origin);
            this.positions = BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r)).iterator();
        }
    }

    private record Shield(BlockState state, VoxelShape shape) {}

    private static void remember(ServerLevel level, Scan scan, BlockPos pos) {
        // Keeps the earliest snapshot, so a later change cannot overwrite the pre-explosion state.
        if (scan.shield.containsKey(pos)) return;
        BlockState state = level.getBlockState(pos);
        // Stored with immutable() because callers may pass a reused mutable position.
        scan.shield.put(pos.immutable(), new Shield(state, state.getCollisionShape(level, pos)));
    }

    /** Records the state of glass about to change near pending scans so their exposure checks still see it. */
    public static void beforeGlassChange(ServerLevel level, BlockPos pos) {
        ArrayDeque<Scan> scans = SCANS.get(level);
        if (scans == null) return;
        for (Scan scan : scans) {
            // Uses the same 2 × radius reach as tick, compared as radius squared times four; here
            // a block exactly on the boundary also counts.
            if (Vec3.atCenterOf(pos).distanceToSqr(scan.origin) <= scan.radius * scan.radius * 4.0) {
                remember(level, scan, pos);
            }
        }
    }

    public static void unload(ServerLevel level) { SCANS.remove(level); }
    public static boolean pending(ServerLevel level) { ArrayDeque<Scan> queue = SCANS.get(level); return queue != null && !queue.isEmpty(); }

    /** Spreads the distance scan and LOS probes across bounded server ticks. */
    public static void tick(ServerLevel level) {
        ArrayDeque<Scan> queue = SCANS.get(level);
        if (queue == null) return;

        int scanned = 0;
        int targets = 0;
        // Each call gets at most half a millisecond, 2048 positions and 8 admission attempts,
        // whichever runs out first.
        long deadline = System.nanoTime() + 500_000L;
        while (!queue.isEmpty() && scanned < 2048 && targets < 8
                && System.nanoTime() < deadline) {
            Scan scan = queue.peek();
            // A scan is finished when it has reached the cap or has neither queued glass nor cube
            // positions left.
            if (scan.admitted >= TARGET_CAP
                    || scan.candidates.isEmpty() && !scan.positions.hasNext()) {
                queue.remove();
                continue;
            }
            // Backs off while PaneImpacts has 960 or more impacts queued, leaving the scan in
            // place for a later tick.
            if (PaneImpacts.stats(level).queued() >= 960) break;

            BlockPos pos;
            if (!scan.candidates.isEmpty()) {
                pos = scan.candidates.removeFirst();
            } else {
                // betweenClosed hands out a reused mutable position, so it is copied before being
                // stored in seen.
                pos = scan.positions.next().immutable();
            }
            scanned++;
            // Skips unloaded chunks, anything at or beyond 2 × radius from the blast center,
            // ineligible blocks and repeats; glass from the candidate list goes through the same
            // test.
            if (!level.hasChunkAt(pos)
                    || Vec3.atCenterOf(pos).distanceToSqr(scan.origin) >= scan.radius * scan.radius * 4.0
                    || !PaneImpacts.eligibleAt(level, pos) || !scan.seen.add(pos)) continue;

            // Counts attempts, so an admit that finds no exposure still uses one of the eight
            // slots.
            targets++;
            admit(level, scan, pos);
        }
        // Dropping the empty queue makes pending report false and ends per-tick work for the
        // level.
        if (queue.isEmpty()) SCANS.remove(level);
    }

    /**
     * Computes exposure and energy for one glass block and enqueues it; zero exposure or
     * non-positive energy returns without counting toward admitted.
     */
    private static void admit(ServerLevel level, Scan scan, BlockPos pos) {
        Vec3 target = Vec3.atCenterOf(pos);
        double distance = target.distanceTo(scan.origin);
        double exposure = exposure(level, scan.origin, target, pos, scan.shield);
        if (exposure == 0.0) return;

        double energy = GameplayRules.explosionEnergy(scan.radius, distance, exposure);
        if (energy <= 0.0) return;

        Vec3 direction = target.subtract(scan.origin);
        // When the block center coincides with the blast center, the direction defaults to +Z so
        // normalize has a length to work with.
        if (direction.lengthSqr() < 1.0E-8) direction = new Vec3(0.0, 0.0, 1.0);
        // The impact vector runs from the origin to 0.75 blocks past the block center along the
        // blast direction: origin (0,0,0) and target (3.5,0.5,0.5) give roughly (4.24,0.61,0.61).
        if (PaneImpacts.enqueueExplosion(level, pos, scan.origin,
                target.add(direction.normalize().scale(0.75)).subtract(scan.origin),
                new GameplayRules.SourceFacts(GameplayRules.Source.EXPLOSION, 0.0, energy, 0),
                scan.config, scan.blast, false)) scan.admitted++;
    }

    public static void finalizeBlast(Explosion blast, ServerLevel level) {
        // Returns early when the pridetec.disableImpacts system property is true, explosions are
        // off in the config, the direct source is a wind charge, the blast keeps or only triggers
        // blocks, or this explosion was already handled.
        if (Boolean.getBoolean("pridetec.disableImpacts")
                || !GlassConfig.current().explosions()
                || blast.getDirectSourceEntity() instanceof AbstractWindCharge
                || blast.getBlockInteraction() == Explosion.BlockInteraction.KEEP
                || blast.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK
                || !SEEN.add(blast)) return;

        ArrayDeque<Scan> queue = SCANS.computeIfAbsent(level, k -> new ArrayDeque<>());
        // At 16 pending scans the blast is dropped, and because it is already in SEEN, a later
        // call for it also returns early.
        if (queue.size() >= 16) { CANDIDATES.remove(blast); return; }

        GameplayConfig config = GlassConfig.current();
        // Reuses the active metrics id if one is set, otherwise starts a new one, so the capture
        // is timed under the surrounding impact.
        long root = ImpactMetrics.currentId() != 0L
                ? ImpactMetrics.currentId() : ImpactMetrics.nextId();
        ImpactMetrics.Stamp stamp = ImpactMetrics.begin(root, "server", "blast_capture");
        try {
            Scan scan = new Scan(blast, blast.center(), blast.radius(), config);
            Set<BlockPos> candidates = CANDIDATES.remove(blast);
            if (candidates != null) {
                // Blocks listed at Detonate but no longer in the blast's list are marked seen, so
                // the scan never admits them.
                for (BlockPos candidate : blast.getToBlow()) candidates.remove(candidate);
                scan.seen.addAll(candidates);
            }
            // Eligible glass in loaded chunks is snapshotted, removed from the blast's list so the
            // explosion leaves it standing, and queued ahead of the cube.
            Iterator<BlockPos> it = blast.getToBlow().iterator();
            while (it.hasNext()) {
                BlockPos pos = it.next();
                if (!level.hasChunkAt(pos) || !PaneImpacts.eligibleAt(level, pos)) continue;
                remember(level, scan, pos);
                it.remove();
                scan.candidates.add(pos.immutable());
            }

            // Store preremoval exposure, but leave destruction to Minecraft's
            // explosion sequence.
            if (scan.admitted < TARGET_CAP) {
                // Snapshots the remaining non-air blocks the explosion will destroy, so rays still
                // treat them as obstacles after they are gone.
                for (BlockPos pos : blast.getToBlow()) {
                    if (level.hasChunkAt(pos) && !level.getBlockState(pos).isAir()) remember(level, scan, pos);
                }
                queue.add(scan);
            }
        } finally {
            ImpactMetrics.end(stamp);
        }
    }

    /**
     * Returns the fraction of three rays from the origin that reach the block (0, 1/3, 2/3 or 1),
     * read through a view that prefers snapshots over live blocks.
     */
    private static double exposure(ServerLevel level, Vec3 origin, Vec3 center, BlockPos pos,
            Map<BlockPos, Shield> shield) {
        BlockGetter snapshot = new BlockGetter() {
            @Override public BlockEntity getBlockEntity(BlockPos p) { return level.hasChunkAt(p) ? level.getBlockEntity(p) : null; }
            @Override public BlockState getBlockState(BlockPos p) {
                // Unloaded positions read as bedrock, so rays through them are blocked and no
                // chunk is read.
                return shield.containsKey(p) ? shield.get(p).state()
                        : level.hasChunkAt(p) ? level.getBlockState(p) : Blocks.BEDROCK.defaultBlockState();
            }
            @Override public FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
            // For snapshotted positions, the ray is clipped against the saved collision shape
            // instead of the live one.
            @Override public BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos p, VoxelShape shape, BlockState state) {
                Shield saved = shield.get(p);
                return saved == null ? BlockGetter.super.clipWithInteractionOverride(from, to, p, shape, state)
                        : saved.shape().clip(from, to, p);
            }
            @Override public int getHeight() { return level.getHeight(); }
            @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
        };
        int clear = 0;
        for (int i = 0; i < 3; i++) {
            // Rays aim at the block center and at offsets of (+0.3, +0.25, 0) and (-0.3, -0.25, 0)
            // from it.
            Vec3 target = center.add(i == 1 ? .3 : i == 2 ? -.3 : 0.0, i == 1 ? .25 : i == 2 ? -.25 : 0.0, 0.0);
            BlockHitResult hit = snapshot.clip(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            // A ray counts when it hits nothing or when the first collider it hits is the target
            // block itself.
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)) clear++;
        }
        return clear / 3.0;
    }

    private ExplosionHooks() {}
}
