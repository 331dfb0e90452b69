/*
 * Turns glass hits from projectiles, melee and other callers, explosions, neighbour support checks
 * and leftover bullet previews into queued jobs, one queue per block position in each server
 * level. offer and captureBullet gate each job on eligibility, permission, energy and a queue cap.
 * tick applies finished results and then starts new jobs under per-tick, in-flight and time
 * limits. startJob snapshots the block and computes the new glass geometry on a GeometryWork
 * executor, then posts a Completion back through an executor taken from the level. apply commits
 * that result only if the block still matches the snapshot. A projectile held by a job sits in
 * PENDING, pinned at its start by hold, until restore gives it back its motion.
 */
package dev.pridetec.forge;

import dev.pridetec.core.BlastDamage;
import dev.pridetec.core.BulletRules;
import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.PaneTrace;
import dev.pridetec.forge.compat.TaczCompat;
import dev.pridetec.forge.mixin.ExplosionAccess;
import dev.pridetec.forge.mixin.ProjectileAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;

import org.slf4j.LoggerFactory;

public final class PaneImpacts {
    /**
     * Cap on Work.queued per level. offer and captureBullet refuse a job and count it in rejected
     * once 1024 entries are queued; recoverPreview just skips without counting.
     */
    public static final int QUEUE_CAP = 1024;
    /**
     * Used twice in each tick: at most 8 completions are applied and at most 8 new jobs are
     * started, and both loops also stop at the 1.5 ms deadline.
     */
    public static final int PER_TICK = 8;
    /**
     * Cap on jobs running at once per level. Jobs that are not fast bullets stop starting at
     * IN_FLIGHT_CAP - 2 (6), so the last two slots are left for fast-bullet jobs.
     */
    public static final int IN_FLIGHT_CAP = 8;
    /**
     * Projectiles held by a queued job, keyed by identity. restore removes an entry only when its
     * value is that same Pending, so an older job cannot release a newer hold.
     */
    private static final Map<Projectile, Pending> PENDING = new IdentityHashMap<>();
    /**
     * Per-level scheduling state. The weak keys let an unreferenced ServerLevel drop out, and
     * unload also removes its entry directly.
     */
    private static final Map<ServerLevel, Work> WORK = new WeakHashMap<>();
    /**
     * Blunt projectiles that were deflected off glass and whose real block hit is replayed a few
     * ticks later by tick. capture keeps this map to at most 256 entries.
     */
    private static final Map<Projectile, Bounce> BOUNCES = new IdentityHashMap<>();
    /**
     * until is the game time at which tick fires the stored hit through ProjectileAccess.
     */
    private record Bounce(ServerLevel level, BlockHitResult hit, long until) {}

    /**
     * Scheduling state for one level: per-position queues, results waiting to be applied, and the
     * counters that stats reports.
     */
    private static final class Work {
        /**
         * Insertion order is kept, so tick's stable sort keeps arrival order among queues of equal
         * priority. Only the head of a queue is started, which runs the jobs for one block one
         * after another.
         */
        final Map<BlockPos, ArrayDeque<Pending>> queues = new LinkedHashMap<>();
        /**
         * Filled by the async completion callback, with fast-bullet results pushed to the front
         * and all others to the back. tick drains at most PER_TICK of them.
         */
        final ArrayDeque<Completion> completed = new ArrayDeque<>();
        /**
         * queued counts entries over all queues, inFlight counts started jobs that are not yet
         * finished, and maxQueued is the high-water mark. processed is reset to zero at the start
         * of each tick's drain.
         */
        int queued, inFlight, maxQueued, processed;
        /**
         * rejected counts offers refused by QUEUE_CAP; committed counts results that apply wrote
         * to the world.
         */
        long rejected, committed;
    }

    public record Stats(int queued, int inFlight, int maxQueued, int processedThisTick,
                        long rejected, long committed) {}

    /**
     * Returns an all-zero Stats when the level has no Work yet; otherwise the counters are read at
     * the time of the call.
     */
    public static Stats stats(ServerLevel level) {
        Work w = WORK.get(level);
        return w == null ? new Stats(0, 0, 0, 0, 0, 0) :
            new Stats(w.queued, w.inFlight, w.maxQueued, w.processed, w.rejected, w.committed);
    }

    /**
     * One queued impact on one block. It keeps the impact inputs together with the block state and
     * GlassData seen at capture, so startJob can tell whether the block changed while the job
     * waited.
     */
    private static final class Pending {
        final Projectile projectile;
        final ServerLevel level;
        final BlockPos pos;
        final Vec3 start, motion;
        final long id;
        final GameplayRules.SourceFacts facts;
        final GameplayConfig config;
        final Entity source;
        final ItemStack tool;
        /**
         * Boxed so that null means no radius; dropOriginal adds it to the loot parameters only
         * when it is non-null.
         */
        final Float explosionRadius;
        /**
         * Asks for the glass to be destroyed outright; the compute step honours it only when
         * GameplayRules.allowsCloseShatter allows it for the config.
         */
        final boolean closeShatter;
        /**
         * When true, apply never starts PanePropagation from this job. It is set for support
         * checks and recovered previews and passed through by enqueue callers.
         */
        final boolean secondary;
        final BlockState captured;
        final GlassData capturedData;
        /**
         * Set by enqueueExplosion and copied onto support checks. When non-null, permitted skips
         * the projectile check and uses the explosion's entity as the actor, and apply skips
         * propagation.
         */
        Explosion explosion;
        /**
         * TACZ contact point. A fast-bullet job uses it as its trace as is, other jobs trace
         * through TaczCompat when it is set, and finish resolves a still-held bullet when it is
         * non-null.
         */
        BlockHitResult bulletContact;
        /**
         * Factor applied to motion for the re-trace end point and for the resumed flight; it is
         * 1.0 when no projectile is held.
         */
        final double timeLeft;
        Pending(ServerLevel level, BlockPos pos, Vec3 start, Vec3 motion,
                GameplayRules.SourceFacts facts, GameplayConfig config,
                Projectile projectile, Entity source, ItemStack tool,
                Float explosionRadius, boolean closeShatter, boolean secondary, long id) {
            // Chosen by projectile kind: 1.0 without a projectile, TaczCompat for its bullets, and
            // ArrowContinuation for everything else.
            this.timeLeft = projectile == null ? 1.0
                : TaczCompat.isBullet(projectile) ? TaczCompat.timeLeft(projectile)
                : ArrowContinuation.timeLeft(projectile);
            this.level = level;
            this.pos = pos.m_7949_();
            this.start = start;
            this.motion = motion;
            this.facts = facts;
            this.config = config;
            this.projectile = projectile;
            this.source = source;
            this.tool = tool.m_41777_();
            this.explosionRadius = explosionRadius;
            this.closeShatter = closeShatter;
            this.secondary = secondary;
            // Read at construction time; startJob compares the current state and GlassData against
            // these two fields before it does any work.
            this.captured = level.m_8055_(pos);
            this.capturedData = level.m_7702_(pos) instanceof GlassData d ? d : null;
            this.id = id;
        }
        /**
         * Preview changes that captureBullet attached to a fast-bullet job; the compute step turns
         * each one into a ShardEvent.
         */
        final List<Effect> effects = new ArrayList<>();
        /**
         * Defaults to true; enqueueExplosion replaces it with the explosion's own drop test on the
         * block's undamaged state.
         */
        boolean explosionDrops = true;
        /**
         * supportOnly marks a neighbour check with no damage of its own. supportAgain is set when
         * another check arrives while this one runs, and makes apply throw away the result.
         * fastBullet only refines a bullet preview. running is true between start and finish or
         * release.
         */
        boolean supportOnly, supportAgain, fastBullet, running;
        /**
         * Game time before which tick will not start the job; the default of 0 lets it start at
         * once.
         */
        long earliestStartTick;
    }
    /**
     * A preview change recorded by captureBullet, with its impact id and game time, so shards can
     * be emitted later under that id and tick.
     */
    private record Effect(GlassData.Visual before, GlassData.Visual after, long id, long tick) {}

    /**
     * changed=false means there is nothing to commit, and apply then runs the projectile's normal
     * hit. through says whether a projectile goes on past the glass. normalAxis feeds ShatterBurst
     * and propagation.
     */
    private record Result(GlassData.Prepared prepared, boolean changed, boolean through,
                          int normalAxis, List<ShardEvent> shards) {
        /**
         * Shorthand for results without shards; every unchanged result is built this way.
         */
        Result(GlassData.Prepared p, boolean c, boolean t, int a) { this(p, c, t, a, List.of()); }
    }
    /**
     * Everything startJob saw, so apply can check that the block, its data and revision, and the
     * support are unchanged before committing. error is non-null when the compute task threw.
     */
    private record Completion(Pending pending, BlockHitResult trace, BlockState expected,
                              GlassData data, long revision, BlockState original,
                              boolean cube, double previousMaterial, GlassSupport support,
                              Result result, Throwable error) {}

    /**
     * Entry for impacts that hold no projectile: the projectile field is null, so nothing goes
     * into PENDING. Returns whether offer queued it, and the metrics stamp is closed even if
     * construction throws.
     */
    public static boolean enqueue(ServerLevel level, BlockPos pos, Vec3 start, Vec3 motion,
                                  GameplayRules.SourceFacts facts, GameplayConfig config,
                                  Entity source, ItemStack tool, Float radius,
                                  boolean close, boolean secondary) {
        long id = ImpactMetrics.nextId();
        var stamp = ImpactMetrics.begin(id, "server", "capture");
        try {
            return offer(new Pending(level, pos, start, motion, facts, config, null,
                source, tool, radius, close, secondary, id));
        } finally { ImpactMetrics.end(stamp); }
    }

    public static boolean enqueueExplosion(ServerLevel level, BlockPos pos, Vec3 start, Vec3 motion,
                                           GameplayRules.SourceFacts facts, GameplayConfig config,
                                           Explosion explosion, boolean close) {
        long id = ImpactMetrics.nextId();
        var stamp = ImpactMetrics.begin(id, "server", "capture");
        try {
            // The radius is passed on only for DESTROY_WITH_DECAY interaction; for other
            // interactions it stays null and the loot gets no explosion radius.
            Float radius = ((ExplosionAccess)explosion)
                .glass$blockInteraction() == Explosion.BlockInteraction.DESTROY_WITH_DECAY
                ? ((ExplosionAccess)explosion).glass$radius() : null;
            var p = new Pending(level,pos,start,motion,facts,config,null,explosion.m_253049_(),
                ItemStack.f_41583_,radius,close,false,id);
            p.explosion = explosion;
            // Uses the undamaged original under existing GlassData, so the drop decision matches
            // the block as it was before any glass damage.
            BlockState captured = p.capturedData == null ? p.captured : p.capturedData.original();
            p.explosionDrops = captured.canDropFromExplosion(level, pos, explosion);
            return offer(p);
        } finally { ImpactMetrics.end(stamp); }
    }

    /**
     * Gate for every queued job except recoverPreview's, which builds its queue entry directly.
     */
    private static boolean offer(Pending p) {
        // Because && binds tighter than ||, supportOnly only skips the energy and enabled-source
        // tests. The position must still be loaded, eligible and permitted.
        if (!p.supportOnly && (GameplayRules.energy(p.facts, p.config) <= 0
            || !GameplayRules.enabled(p.facts.source(), p.config)) || !p.level.m_46805_(p.pos) || !eligibleAt(p.level,p.pos) ||
            !permitted(p)) return false;
        // Work is created on the first accepted or capped offer for a level.
        Work w = WORK.computeIfAbsent(p.level, k -> new Work());
        if (w.queued >= QUEUE_CAP) {
            w.rejected++;
            return false;
        }
        // Appended at the tail; it runs only after earlier jobs for the same position finish.
        w.queues.computeIfAbsent(p.pos, k -> new ArrayDeque<>()).add(p);
        w.queued++;
        w.maxQueued = Math.max(w.maxQueued, w.queued);
        // Only jobs built with a projectile hold it: registered in PENDING, pinned by hold, and
        // flagged to clients through arrowState.
        if (p.projectile != null) {
            PENDING.put(p.projectile, p);
            hold(p.projectile);
            GlassNetwork.arrowState(p.projectile, true);
        }
        return true;
    }

    private static boolean permitted(Pending p) {
        // enqueue callers can pass a projectile as source, so that projectile is used for the
        // checks as well.
        Projectile projectile = p.projectile != null ? p.projectile : p.source instanceof Projectile value ? value : null;
        // Explosions skip this projectile-level check because their actor is the explosion's
        // entity.
        if (p.explosion == null && projectile != null && !projectile.m_142265_(p.level, p.pos)) return false;
        // The actor is the explosion's entity, else the projectile's owner, else the source.
        Entity actor = p.explosion != null ? p.explosion.m_252906_()
            : projectile != null ? projectile.m_19749_() : p.source;
        // A player actor must pass its own checks, and melee also needs reach and a valid pending
        // melee swing from MeleeHooks.
        if (actor instanceof ServerPlayer player) {
            if (player.m_5833_() || !p.level.m_7966_(player, p.pos) || !player.m_36326_() ||
                (p.facts.source() == GameplayRules.Source.MELEE &&
                !(player.canReach(p.pos,0) && MeleeHooks.validPending(player)))) return false;
            // With protection respect off, the player checks above are enough.
            if (!GlassConfig.current().policy().respectProtection()) return true;
            // The BreakEvent carries the undamaged original state, so protection handlers see the
            // real block. Any cancellation denies the impact.
            var event = new BlockEvent.BreakEvent(p.level, p.pos,
                p.capturedData == null ? p.captured : p.capturedData.original(), player);
            MinecraftForge.EVENT_BUS.post(event);
            return !event.isCanceled();
        }
        // Any non-player actor, null included, follows this game rule of the level.
        return p.level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /**
     * Event entry. It runs the cheap level, hit-type and eligibility checks before it spends a
     * metrics id.
     */
    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getProjectile().m_9236_() instanceof ServerLevel level) ||
            !(event.getRayTraceResult() instanceof BlockHitResult hit) || !eligibleAt(level, hit.m_82425_())) return;
        long id = ImpactMetrics.nextId();
        var stamp = ImpactMetrics.begin(id, "server", "capture");
        try { capture(event, id); } finally { ImpactMetrics.end(stamp); }
    }

    private static void capture(ProjectileImpactEvent event, long id) {
        // Impacts can be turned off with a system property, and events another handler already
        // canceled are left alone.
        if (Boolean.getBoolean("pridetec.disableImpacts") || event.isCanceled()) return;
        if (!(event.getProjectile().m_9236_() instanceof ServerLevel level) ||
            !(event.getRayTraceResult() instanceof BlockHitResult hit)) return;
        Projectile projectile = event.getProjectile();
        // A held projectile can raise the event again while its job waits; canceling keeps the
        // normal hit from running during that time.
        if (PENDING.containsKey(projectile)) { event.setCanceled(true); return; }
        if (!eligibleAt(level, hit.m_82425_()) || !projectile.m_142265_(level, hit.m_82425_())) return;
        GameplayConfig config = GlassConfig.current();
        // facts is null for projectiles that are not glass sources, and those keep their normal
        // hit.
        GameplayRules.SourceFacts facts = ProjectileSources.facts(projectile);
        if (facts == null || !GameplayRules.enabled(facts.source(), config)) return;
        // Blunt hits do no glass damage: the projectile is reflected off the face, and a normal
        // hit follows 4 ticks later.
        if (facts.source() == GameplayRules.Source.BLUNT) {
            // One bounce per projectile and at most 256 in total; past that, the normal impact
            // goes ahead.
            if (BOUNCES.containsKey(projectile) || BOUNCES.size() >= 256) return;
            event.setCanceled(true);
            Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
            Vec3 motion = projectile.m_20184_();
            // Moves the projectile 0.08 out from the hit point along the face normal so it does
            // not stay inside the block.
            projectile.m_146884_(hit.m_82450_().m_82549_(normal.m_82490_(.08)));
            // Mirror reflection v - 2(v·n)n, scaled by 0.25. For motion (0,0,-1) against normal
            // (0,0,1): the dot is -1, the reflection is (0,0,1), and the new motion is (0,0,0.25).
            projectile.m_20256_(motion.m_82546_(normal.m_82490_(2 * motion.m_82526_(normal))).m_82490_(.25));
            projectile.f_19812_ = true;
            BOUNCES.put(projectile, new Bounce(level, hit, level.m_46467_() + 4));
            level.m_5594_(null, hit.m_82425_(), SoundEvents.f_11985_, SoundSource.BLOCKS, .35f, 1.6f);
            return;
        }
        // HEAT and WIND are queued with the projectile only as source, so it is not held. The
        // event is not canceled, so the normal impact still happens.
        if (facts.source() == GameplayRules.Source.HEAT || facts.source() == GameplayRules.Source.WIND) {
            offer(new Pending(level, hit.m_82425_(), projectile.m_20182_(), projectile.m_20184_(), facts,
                config, null, projectile, ItemStack.f_41583_, null, false, false, id));
            return;
        }
        // Other sources hold the projectile. The event is canceled only when offer accepted the
        // job; otherwise the normal hit runs.
        Pending p = new Pending(level, hit.m_82425_(), projectile.m_20182_(), projectile.m_20184_(),
            facts, config, projectile, projectile.m_19749_(), ItemStack.f_41583_,null,false,false,id);
        if (offer(p)) event.setCanceled(true);
    }

    /**
     * Queues a refinement for GlassData still showing a preview web. It skips offer, so there are
     * no eligibility, permission or energy checks and no rejected count.
     */
    public static void recoverPreview(ServerLevel level, GlassData data) {
        GlassData.Visual view = data.visual();
        if (!view.glass().isPreview() && !view.crossGlass().isPreview()) return;
        BlockPos pos = data.m_58899_();
        Work work = WORK.computeIfAbsent(level, k -> new Work());
        // Skipped when any job is already queued at the position, or the level is at QUEUE_CAP.
        if (work.queues.containsKey(pos) ||
            work.queued >= QUEUE_CAP) return;
        // Placeholder facts with zero values and motion +z; secondary=true keeps propagation off.
        Pending p = new Pending(level, pos, Vec3.m_82512_(pos), new Vec3(0, 0, 1),
            new GameplayRules.SourceFacts(GameplayRules.Source.BULLET, 0, 0, 0),
            GlassConfig.current(), null, null, ItemStack.f_41583_, null, false, true,
            ImpactMetrics.nextId());
        // With both flags set, the compute step only refines the planes, the support-only material
        // test is skipped, and no shards are emitted.
        p.fastBullet = true;
        p.supportOnly = true;
        // A non-miss contact at the block centre, so startJob's position check passes without a
        // re-trace.
        p.bulletContact = new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false);
        work.queues.computeIfAbsent(pos, k -> new ArrayDeque<>()).add(p);
        work.queued++;
        work.maxQueued = Math.max(work.maxQueued, work.queued);
    }

    public static boolean pending(Projectile projectile) {
        return PENDING.containsKey(projectile);
    }

    /**
     * TACZ bullet path. It returns true when the bullet is already held or was taken over here;
     * false means the caller keeps its own handling.
     */
    public static boolean captureBullet(Projectile bullet, BlockHitResult hit, Vec3 velocity,
                                        double baseDamage) {
        if (PENDING.containsKey(bullet)) return true;
        if (!(bullet.m_9236_() instanceof ServerLevel level) || !GlassConfig.current().taczCompat()) return false;
        // Energy inputs come from the bullet's speed and base damage.
        GameplayRules.SourceFacts facts = new GameplayRules.SourceFacts(GameplayRules.Source.BULLET,
            velocity.m_82553_(), baseDamage, 0);
        Pending p = new Pending(level, hit.m_82425_(), bullet.m_20182_(), velocity, facts,
            GlassConfig.current(), bullet, bullet.m_19749_(), ItemStack.f_41583_, null, false,
            false, ImpactMetrics.nextId());
        p.bulletContact = hit;
        GlassData data = level.m_7702_(hit.m_82425_()) instanceof GlassData value ? value : null;
        BlockState original = data == null ? level.m_8055_(hit.m_82425_()) : data.original();
        // Bullets into anything but IronBarsBlock go through offer and are held until their job
        // finishes. Bars are handled here and now.
        if (!(original.m_60734_() instanceof IronBarsBlock)) return offer(p);
        // The same gates as offer, written inline, so this bullet is never put in PENDING or held.
        if (!eligibleAt(level, p.pos) || !permitted(p) ||
            !GameplayRules.enabled(GameplayRules.Source.BULLET, p.config)) return false;
        double energy = GameplayRules.energy(facts, p.config);
        if (energy <= 0) return false;
        Work w = WORK.computeIfAbsent(level, k -> new Work());
        if (w.queued >= QUEUE_CAP) { w.rejected++; return false; }
        // from is the start in block-local coordinates; to adds velocity scaled by timeLeft.
        Vec3 from = p.start.m_82546_(Vec3.m_82528_(p.pos));
        Vec3 to = from.m_82549_(velocity.m_82490_(p.timeLeft));
        boolean along = original.m_61143_(IronBarsBlock.f_52310_) || original.m_61143_(IronBarsBlock.f_52312_);
        GlassData.Visual before = data == null ?
            new GlassData.Visual(original, GlassState.pristine(), along, GlassState.pristine(), null) : data.visual();
        PaneTrace.Hit first = null;
        boolean targetX = true;
        // Tries the x plane, then the z plane, and keeps the earliest entry t. A plane with no
        // connection on either side is skipped, except that the x plane is still tried when z has
        // no connections, so an isolated pane tests x only.
        for (int plane = 0; plane < 2; plane++) {
            boolean x = plane == 0;
            boolean low = original.m_61143_(x ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
            boolean high = original.m_61143_(x ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
            if (!low && !high && (!x || original.m_61143_(IronBarsBlock.f_52309_) ||
                original.m_61143_(IronBarsBlock.f_52311_))) continue;
            // A connected side reaches 0 or 1 and an unconnected side stops at .4375 or .5625. The
            // x and z coordinates are swapped so the plane's own horizontal axis comes first.
            PaneTrace.Hit candidate = PaneTrace.entry(x == before.alongX() ? before.glass() : before.crossGlass(),
                low ? 0 : .4375, high ? 1 : .5625,
                x ? from.f_82479_ : from.f_82481_, from.f_82480_, x ? from.f_82481_ : from.f_82479_,
                x ? to.f_82479_ : to.f_82481_, to.f_82480_, x ? to.f_82481_ : to.f_82479_);
            if (candidate == null) continue;
            if (first == null || candidate.t() < first.t()) {
                first = candidate;
                targetX = x;
            }
        }
        // When neither plane is entered, the bullet is resolved at once through TaczCompat with
        // the flags false, true, and the block is left untouched.
        if (first == null) {
            TaczCompat.resolved(bullet, p.start, hit.m_82450_(), velocity, p.timeLeft, baseDamage,
                false, true);
            return true;
        }
        // u is the in-plane horizontal position and v the height at the entry point, both clamped
        // to 0..1.
        Vec3 local = from.m_165921_(to, first.t());
        double u = Math.max(0, Math.min(1, targetX ? local.f_82479_ : local.f_82481_));
        double v = Math.max(0, Math.min(1, local.f_82480_));
        boolean through = energy >= 3.5;
        long seed = level.f_46441_.m_188505_();
        // Called before any change to the block, on both the shatter path and the preview path.
        ExplosionHooks.beforeGlassChange(level, p.pos);
        // A shattering hit drops the original, sends a burst, clears the block and queues support
        // checks on all six neighbours.
        if (BulletRules.shatters(energy)) {
            if (p.config.drops()) dropOriginal(level, p.pos, original, ItemStack.f_41583_, bullet, null);
            GlassNetwork.shatter(level, new ShatterBurst(p.pos,
                Block.m_49956_(original), Vec3.f_82478_, targetX ? 2 : 0));
            level.m_46796_(2001, p.pos, Block.m_49956_(original));
            level.m_7731_(p.pos, original.m_60819_().m_76188_(), 3);
            for (Direction side : Direction.values())
                supportNeighbour(p, p.pos.m_121945_(side));
        } else {
            GlassState old = targetX == before.alongX() ? before.glass() : before.crossGlass();
            // Preview size: for energy of 3.5 or more it is 3.5 + (energy - 3.5) × holeSize,
            // capped at 10000; below that it is the energy. For energy 5 and holeSize 2: 3.5 + 1.5
            // × 2 = 6.5.
            GlassState glassState = old.previewBullet(u, v,
                energy >= 3.5 ? Math.min(10000, 3.5 + (energy - 3.5) * p.config.holeSize()) : energy,
                seed, p.config.maxWebs());
            // Only the targeted plane is replaced, and the heat fields are carried over from
            // before.
            GlassData.Visual after = new GlassData.Visual(original, targetX == before.alongX() ?
                glassState : before.glass(), before.alongX(),
                targetX == before.alongX() ? before.crossGlass() : glassState, null)
                .withHeat(before.heat(), before.heatX(), before.heatY(), before.heatZ());
            // A block without GlassData is swapped for PrideTec.PANE with every shared property
            // copied, so there is GlassData to hold the preview.
            if (data == null) {
                BlockState state = PrideTec.PANE.get().m_49966_();
                for (Property<?> property : original.m_61147_())
                    if (state.m_61138_(property)) state = copy(state, original, property);
                level.m_7731_(p.pos, state, 3);
                data = level.m_7702_(p.pos) instanceof GlassData stored ? stored : null;
            }
            if (data == null) return false;
            data.damageMetadata(false, p.config);
            data.preview(after, p.id);
            HealingScheduler.damaged(data, p.config);
            // Bullets hitting the same block share one queued fast-bullet job, and each bullet
            // only adds its effect to it.
            ArrayDeque<Pending> queue = w.queues.get(p.pos);
            Pending job = queue == null ? null : queue.stream().filter(candidateJob -> candidateJob.fastBullet)
                .findFirst().orElse(null);
            if (job == null) {
                // A new job is placed at the head of its queue and may start from the next tick.
                // It has no projectile, with the bullet passed only as source, so it holds
                // nothing.
                job = new Pending(level, p.pos, p.start, velocity, facts, p.config, null,
                    bullet, ItemStack.f_41583_, null, false, false, p.id);
                job.fastBullet = true;
                job.earliestStartTick = level.m_46467_() + 1;
                job.bulletContact = hit;
                w.queues.computeIfAbsent(job.pos, k -> new ArrayDeque<>()).addFirst(job);
                w.queued++;
                w.maxQueued = Math.max(w.maxQueued, w.queued);
            }
            // Recorded so the job later emits this bullet's shards under its own id and tick.
            job.effects.add(new Effect(before, after, p.id, level.m_46467_()));
        }
        // The bullet is resolved now, with through true once energy reaches 3.5.
        TaczCompat.resolved(bullet, p.start, hit.m_82450_(), velocity, p.timeLeft, baseDamage,
            true, through);
        return true;
    }

    public static boolean hold(Projectile projectile) {
        if (projectile.m_9236_().f_46443_)
            return projectile.getPersistentData().m_128471_("pridetec:held");
        // The server answers from PENDING, and while a job holds the projectile it is put back at
        // its captured start with zero motion on each call.
        Pending p = PENDING.get(projectile);
        if (p == null) return false;
        projectile.m_146884_(p.start);
        projectile.m_20256_(Vec3.f_82478_);
        projectile.f_19812_ = true;
        return true;
    }

    /**
     * Runs at phase END only, in a fixed order: bounces, then applying completions, then starting
     * jobs, then ExplosionHooks.tick if time is left.
     */
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Bounces for other levels are skipped, removed projectiles are dropped, and a due bounce
        // is removed before its stored hit fires.
        Iterator<Map.Entry<Projectile,Bounce>> it = BOUNCES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Projectile projectile = e.getKey();
            Bounce bounce = e.getValue();
            if (bounce.level() != level) continue;
            if (projectile.m_213877_()) { it.remove(); continue; }
            if (bounce.until() <= level.m_46467_()) {
                it.remove();
                ((ProjectileAccess)projectile).glass$hit(bounce.hit());
            }
        }
        // Budget of 1.5 ms for applying and starting work in this tick.
        long deadline = System.nanoTime() + 1_500_000L;
        Work w = WORK.get(level);
        // ExplosionHooks still ticks for levels that never queued glass work.
        if (w == null) {
            ExplosionHooks.tick(level);
            return;
        }
        w.processed = 0;
        while (w.processed < PER_TICK && !w.completed.isEmpty() && System.nanoTime() < deadline) {
            apply(w.completed.remove());
            w.processed++;
        }
        int started = 0;
        // The stable sort puts queues headed by a fast bullet first and keeps insertion order
        // among the rest.
        List<ArrayDeque<Pending>> ordered = new ArrayList<>(w.queues.values());
        ordered.sort(Comparator.comparingInt(q ->
            q.peek() != null && q.peek().fastBullet ? 0 : 1));
        for (ArrayDeque<Pending> queue : ordered) {
            if (w.inFlight >= IN_FLIGHT_CAP ||
                started >= PER_TICK || System.nanoTime() >= deadline) break;
            Pending p = queue.peek();
            // Skips heads that are running or not yet due. Other jobs also wait once 6 are in
            // flight; with 6 running, only fast-bullet heads can start, up to 8.
            if (p == null || p.running || p.earliestStartTick > level.m_46467_() ||
                (!p.fastBullet && w.inFlight >= IN_FLIGHT_CAP - 2)) continue;
            p.running = true;
            w.inFlight++;
            started++;
            start(p);
        }
        // ExplosionHooks gets no time once the deadline has passed.
        if (System.nanoTime() < deadline) ExplosionHooks.tick(level);
    }

    /**
     * When the executor refuses the task, running and inFlight are undone and the job stays at its
     * queue head, so a later tick retries it.
     */
    private static void start(Pending p) {
        var stamp = ImpactMetrics.begin(p.id, "server", "capture");
        try { startJob(p); }
        catch (RejectedExecutionException saturated) {
            Work work = WORK.get(p.level);
            if (work != null) {
                p.running = false;
                work.inFlight--;
            }
        } finally { ImpactMetrics.end(stamp); }
    }

    private static void startJob(Pending p) {
        // Cleared because this run reads the latest block state; a request arriving after this
        // sets it again.
        p.supportAgain = false;
        ServerLevel level = p.level;
        // An unloaded position, or a held projectile that was removed or changed level, ends the
        // job without computing.
        if (!level.m_46805_(p.pos) || p.projectile != null &&
            (p.projectile.m_213877_() || p.projectile.m_9236_() != level)) { finish(p); return; }
        BlockState expected = level.m_8055_(p.pos);
        GlassData data = level.m_7702_(p.pos) instanceof GlassData d ? d : null;
        // The job is dropped if the block changed since capture. Bars of the same block whose
        // state changed are accepted, which allows connection updates. Different GlassData, or a
        // different original under new data, also ends the job.
        if ((data == null && expected != p.captured &&
            (!(expected.m_60734_() instanceof IronBarsBlock) ||
            expected.m_60734_() != p.captured.m_60734_())) ||
            (data != null && (p.capturedData != null ? data != p.capturedData :
            data.original() != p.captured && (!(p.captured.m_60734_() instanceof IronBarsBlock) ||
            data.original().m_60734_() != p.captured.m_60734_()))) ||
            !eligibleAt(level, p.pos)) { finish(p); return; }
        // Explosions and support checks aim at the block centre; other sources re-trace along their motion.
        BlockHitResult trace = p.fastBullet ? p.bulletContact :
            p.supportOnly || p.facts.source() == GameplayRules.Source.EXPLOSION ?
            new BlockHitResult(Vec3.m_82512_(p.pos),
            Direction.m_122366_(-p.motion.f_82479_, -p.motion.f_82480_, -p.motion.f_82481_),
            p.pos, false) :
            p.bulletContact != null ? dev.pridetec.forge.compat.TaczCompat.trace(level,
            p.start, p.start.m_82549_(p.motion.m_82490_(p.timeLeft)), p.projectile) :
            level.m_45547_(new ClipContext(p.start, p.start.m_82549_(p.motion.m_82490_(p.timeLeft)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p.projectile));
        // The trace must hit this exact block; otherwise the job ends without a change and finish
        // restores the projectile.
        if (trace.m_6662_() == HitResult.Type.MISS || !trace.m_82425_().equals(p.pos)) { finish(p); return; }
        // Stored so apply can detect an edit to the GlassData made while the async step ran.
        long revision = data == null ? 0 : data.revision();
        BlockState original = data == null ? expected : data.original();
        // Any non-bars block is treated as a cube with a volume instead of two planes.
        boolean cube = !(original.m_60734_() instanceof IronBarsBlock);
        Vec3 local = trace.m_82450_().m_82546_(Vec3.m_82528_(p.pos));
        double energy = GameplayRules.energy(p.facts, p.config);
        // The seed is drawn from the level's random on this thread before the work goes async.
        long seed = level.f_46441_.m_188505_();
        // Without GlassData, a pristine snapshot is built: the volume only for cubes, and alongX
        // from the connection properties read here.
        GlassData.Visual snapshot = data == null ?
            new GlassData.Visual(original, GlassState.pristine(), original.m_61138_(IronBarsBlock.f_52310_) &&
                (original.m_61143_(IronBarsBlock.f_52310_) || original.m_61143_(IronBarsBlock.f_52312_)),
                GlassState.pristine(), cube ? GlassVolume.pristine() : null) : data.visual();
        // Support is captured now and validated again in apply before anything is committed.
        GlassSupport support = GlassSupport.capture(level, p.pos, original, snapshot);
        double oldMaterial = GlassSupport.material(snapshot);
        // A copy, so effects added to p after this point are not seen by this run.
        List<Effect> effects = List.copyOf(p.effects);
        long effectTick = level.m_46467_();
        // Runs on BULLET_WORKER for fast bullets and on WORKER otherwise, and reads only values
        // captured above.
        CompletableFuture.supplyAsync(() -> {
            var stamp = ImpactMetrics.begin(p.id, "server", "compute");
            try {
                // Both planes are refined and the heat fields carried over before any damage is
                // applied.
                GlassData.Visual before = new GlassData.Visual(snapshot.original(),
                        snapshot.glass().refined(), snapshot.alongX(), snapshot.crossGlass().refined(),
                        snapshot.volume()).withHeat(snapshot.heat(), snapshot.heatX(),
                        snapshot.heatY(), snapshot.heatZ());
            // The default axis is the traced face's axis ordinal; the pane branches replace it
            // with 2 for the x plane and 0 for the z plane.
            int normalAxis = trace.m_82434_().m_122434_().ordinal();
            // to adds one full motion step to the local start, without the timeLeft scale used by
            // the trace.
            Vec3 from = p.start.m_82546_(Vec3.m_82528_(p.pos));
            Vec3 to = from.m_82549_(p.motion);
            GlassData.Visual after;
            boolean through;
            if (p.fastBullet) {
                // Refine the previewed web; the bullet always passes through.
                after = new GlassData.Visual(original, before.glass().refined(),
                    before.alongX(), before.crossGlass().refined(), null);
                through = true;
            } else if (p.supportOnly) {
                after = before;
                through = false;
            } else if (p.facts.source() == GameplayRules.Source.EXPLOSION) {
                if (cube) {
                    GlassVolume value = GameplayRules.cube(before.volume(),
                        new GlassVolume.Vec3(from.f_82479_, from.f_82480_, from.f_82481_),
                        new GlassVolume.Vec3(to.f_82479_, to.f_82480_, to.f_82481_),
                        energy, seed, GameplayRules.Source.EXPLOSION, p.config);
                    after = new GlassData.Visual(original, before.glass(), before.alongX(),
                        before.crossGlass(), value);
                } else {
                    // Each connected plane takes its own load, scaled by the blast's incidence.
                    boolean z = original.m_61143_(IronBarsBlock.f_52309_) ||
                        original.m_61143_(IronBarsBlock.f_52311_);
                    boolean x = original.m_61143_(IronBarsBlock.f_52310_) ||
                        original.m_61143_(IronBarsBlock.f_52312_) || !z;
                    // Each plane takes damage only if it is connected, with the energy scaled by
                    // the blast's incidence on its axis. The second plane's seed is XORed with a
                    // fixed constant so its damage differs from the first plane's.
                    GlassState a = (before.alongX() ? x : z) ? GameplayRules.pane(before.glass(), .5, .5,
                        energy * BlastDamage.incidence(p.motion.f_82479_, p.motion.f_82480_, p.motion.f_82481_, before.alongX()?2:0),
                        seed, GameplayRules.Source.EXPLOSION, p.config) : before.glass();
                    GlassState b = (before.alongX() ? z : x) ? GameplayRules.pane(before.crossGlass(), .5, .5,
                        energy * BlastDamage.incidence(p.motion.f_82479_, p.motion.f_82480_, p.motion.f_82481_, before.alongX()?0:2),
                        seed ^ 0x632BE59BD9B4E019L, GameplayRules.Source.EXPLOSION, p.config) : before.crossGlass();
                    after = new GlassData.Visual(original, a, before.alongX(), b, null);
                }
                // Explosion results always count as passing through.
                through = true;
            } else if (p.closeShatter && GameplayRules.allowsCloseShatter(p.config)) {
                if (!cube) {
                    PaneTrace.Hit first = null;
                    boolean targetX = true;
                    for (int plane = 0; plane < 2; plane++) {
                        boolean x = plane == 0;
                        boolean low = original.m_61143_(x ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
                        boolean high = original.m_61143_(x ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
                        if (!low && !high && (!x || original.m_61143_(IronBarsBlock.f_52309_) ||
                            original.m_61143_(IronBarsBlock.f_52311_))) continue;
                        PaneTrace.Hit candidate = PaneTrace.entry(x == before.alongX() ? before.glass() : before.crossGlass(),
                            low ? 0 : .4375, high ? 1 : .5625,
                            x ? from.f_82479_ : from.f_82481_, from.f_82480_,
                            x ? from.f_82481_ : from.f_82479_, x ? to.f_82479_ : to.f_82481_,
                            to.f_82480_, x ? to.f_82481_ : to.f_82479_);
                        if (candidate != null && (first == null || candidate.t() < first.t())) {
                            first = candidate;
                            targetX = x;
                        }
                    }
                    // A pane whose planes the path misses gives an unchanged result.
                    if (first == null) return new Result(null,false,false,normalAxis);
                    normalAxis = targetX ? 2 : 0;
                }
                // Destroys both planes, and the volume for cubes, with no damage calculation.
                after = new GlassData.Visual(original, before.glass().destroy(), before.alongX(),
                    before.crossGlass().destroy(), cube ? before.volume().destroy() : null);
                through = true;
            } else if (cube) {
                GlassVolume value = GameplayRules.cube(before.volume(),
                    new GlassVolume.Vec3(from.f_82479_, from.f_82480_, from.f_82481_),
                    new GlassVolume.Vec3(to.f_82479_, to.f_82480_, to.f_82481_),
                    energy, seed, p.facts.source(), p.config);
                // When GameplayRules.cube returns the same instance, that is taken as no change.
                if (value == before.volume()) return new Result(null,false,false,normalAxis);
                after = new GlassData.Visual(original, before.glass(), before.alongX(),
                    before.crossGlass(), value);
                // The projectile passes when the volume is no longer solid at the trace point.
                through = !value.solid(new GlassVolume.Vec3(local.f_82479_, local.f_82480_, local.f_82481_));
            } else {
                PaneTrace.Hit first = null;
                boolean targetX = true;
                for (int plane = 0; plane < 2; plane++) {
                    boolean x = plane == 0;
                    boolean low = original.m_61143_(x ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_);
                    boolean high = original.m_61143_(x ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_);
                    if (!low && !high && (!x || original.m_61143_(IronBarsBlock.f_52309_) ||
                        original.m_61143_(IronBarsBlock.f_52311_))) continue;
                    PaneTrace.Hit candidate = PaneTrace.entry(x == before.alongX() ? before.glass() : before.crossGlass(),
                        low ? 0 : .4375, high ? 1 : .5625,
                        x ? from.f_82479_ : from.f_82481_, from.f_82480_,
                        x ? from.f_82481_ : from.f_82479_, x ? to.f_82479_ : to.f_82481_, to.f_82480_,
                        x ? to.f_82481_ : to.f_82479_);
                    if (candidate != null && (first == null || candidate.t() < first.t())) {
                        first = candidate;
                        targetX = x;
                    }
                }
                if (first == null) return new Result(null,false,false,normalAxis);
                Vec3 point = from.m_165921_(to, first.t());
                double u = Math.max(0, Math.min(1, targetX ? point.f_82479_ : point.f_82481_));
                double v = Math.max(0, Math.min(1, point.f_82480_));
                normalAxis = targetX ? 2 : 0;
                GlassState old = targetX == before.alongX() ? before.glass() : before.crossGlass();
                // Again, getting the same instance back means the hit changed nothing.
                GlassState value = GameplayRules.pane(old, u, v, energy, seed, p.facts.source(), p.config);
                if (value == old) return new Result(null,false,false,normalAxis);
                after = new GlassData.Visual(original, targetX == before.alongX() ? value : before.glass(),
                    before.alongX(), targetX == before.alongX() ? before.crossGlass() : value, null);
                through = !value.solid(u, v);
            }
            // Every branch's result, support-only ones included, goes through the captured support
            // at the configured shatter threshold.
            after = support.apply(after, p.config.shatterThreshold());
            // HEAT adds 1 to the heat, capped at 3 (from 3 it stays 3), and moves the heat point
            // to the hit. Other sources keep the old heat.
            after = !p.supportOnly && p.facts.source() == GameplayRules.Source.HEAT
                ? after.withHeat(Math.min(3, before.heat() + 1), local.f_82479_, local.f_82480_, local.f_82481_)
                : after.withHeat(before.heat(), before.heatX(), before.heatY(), before.heatZ());
            // A support check that changed neither plane nor the volume commits nothing.
            if (p.supportOnly && !p.fastBullet && after.volume() == before.volume() &&
                after.glass() == before.glass() && after.crossGlass() == before.crossGlass())
                return new Result(null,false,false,normalAxis);
            GlassData.Prepared prepared = GlassData.prepare(after);
            // A support check commits only if the material actually drops, allowing a tolerance of
            // 1e-10.
            if (p.supportOnly && !p.fastBullet && prepared.material() >= oldMaterial - 1e-10)
                return new Result(null,false,false,normalAxis);
            List<ShardEvent> shards = new ArrayList<>();
            // Recovered previews emit no shards.
            if (!p.fastBullet || !p.supportOnly) {
                for (Effect effect : effects) {
                    ShardEvent event = ShardEvent.create(p.pos, effect.before(),
                        effect.after(), effect.id(), Vec3.f_82478_, effect.tick());
                    if (event != null) shards.add(event);
                }
                // Only explosions give shards an impulse, along the blast motion at
                // BlastDamage.shardSpeed.
                Vec3 impulse = p.facts.source() == GameplayRules.Source.EXPLOSION ?
                    p.motion.m_82541_().m_82490_(BlastDamage.shardSpeed(energy)) : Vec3.f_82478_;
                ShardEvent event = ShardEvent.create(p.pos, before, after, p.id, impulse, effectTick);
                if (event != null) shards.add(event);
            }
            return new Result(prepared,true,through,normalAxis,List.copyOf(shards));
            } finally { ImpactMetrics.end(stamp); }
        }, p.fastBullet ? GeometryWork.BULLET_WORKER : GeometryWork.WORKER)
            .whenComplete((result, error) -> level.m_7654_().execute(() -> {
                // Work is looked up again when the callback runs, so results arriving after unload
                // removed it are dropped.
                Work w = WORK.get(level);
                if (w != null) {
                    Completion completion = new Completion(p, trace, expected, data, revision, original,
                        cube, oldMaterial, support, result, error);
                    // Fast bullet results are applied ahead of other completions.
                    if (p.fastBullet) w.completed.addFirst(completion);
                    else w.completed.addLast(completion);
                }
            }));
    }

    /**
     * Commits a finished job on the tick thread, or sends it back for a rerun, or drops it.
     */
    private static void apply(Completion c) {
        Pending p = c.pending();
        ServerLevel level = p.level;
        var stamp = ImpactMetrics.begin(p.id, "server", "apply");
        // For a stale result (a support rerun was asked for, support became invalid, the data
        // revision moved, or bars changed state under the same data), only the running slot is
        // released. The job stays at its queue head and starts again with fresh state.
        if (p.supportAgain || !c.support().valid(level) ||
            (c.data() != null && level.m_46805_(p.pos) &&
            level.m_7702_(p.pos) == c.data() && c.data().revision() != c.revision()) ||
            (level.m_46805_(p.pos) && level.m_8055_(p.pos) != c.expected() &&
            (c.expected().m_60734_() instanceof IronBarsBlock) &&
            level.m_8055_(p.pos).m_60734_() == c.expected().m_60734_() &&
            level.m_7702_(p.pos) == c.data()))
         { Work w = WORK.get(level);
          if (w != null) { p.running = false; w.inFlight--; }
          ImpactMetrics.end(stamp);
          return; }
        try {
            // Any other mismatch drops the job; the finally block finishes it, which restores a
            // held projectile.
            if (!level.m_46805_(p.pos) || level.m_8055_(p.pos) != c.expected() ||
                level.m_7702_(p.pos) != c.data() || (c.data() != null && c.data().revision() != c.revision()) ||
                (p.projectile != null && (PENDING.get(p.projectile) != p || p.projectile.m_213877_() ||
                p.projectile.m_9236_() != level))) return;
            // The projectile gets its start and motion back before any hit or resume below.
            restore(p);
            // A job that is no longer permitted, or a bullet while TACZ compat is off, falls back
            // to the normal hit.
            if (!p.supportOnly && ((p.facts.source() == GameplayRules.Source.BULLET &&
                !GlassConfig.current().taczCompat()) || !permitted(p)) ||
                !eligibleAt(level,p.pos)) {
                nativeHit(p, c.trace()); return; }
            if (c.error() != null) {
                LoggerFactory.getLogger(PaneImpacts.class).error("Glass geometry failed", c.error());
                nativeHit(p, c.trace()); return;
            }
            // Nothing changed, so the projectile runs its normal hit.
            if (!c.result().changed()) { nativeHit(p, c.trace()); return; }
            ExplosionHooks.beforeGlassChange(level, p.pos);
            Result result = c.result();
            // Material at or below 1e-10 means the block shatters.
            boolean shattered = result.prepared().material() <= 1e-10;
            if (shattered) {
                // Drops need both the config setting and explosionDrops; explosions also pass the
                // block to the original state's explosion callback.
                if (p.config.drops() && p.explosionDrops) {
                    if (p.explosion != null) c.original().m_222967_(level, p.pos,
                        ItemStack.f_41583_, p.explosion.m_252906_() instanceof Player);
                    dropOriginal(level, p.pos, c.original(), p.tool, p.source, p.explosionRadius);
                }
                GlassNetwork.shatter(level, new ShatterBurst(p.pos,
                    Block.m_49956_(c.original()),
                    p.facts.source() == GameplayRules.Source.EXPLOSION
                        ? p.motion.m_82541_().m_82490_(BlastDamage.shardSpeed(GameplayRules.energy(p.facts,p.config))) : Vec3.f_82478_,
                    result.normalAxis()));
                level.m_46796_(2001, p.pos, Block.m_49956_(c.original()));
                level.m_7731_(p.pos, c.original().m_60819_().m_76188_(), 3);
            } else {
                GlassData data = c.data();
                // Undamaged blocks become PrideTec.CUBE or PANE with every shared property copied;
                // if no GlassData appears, the finally block still finishes the job.
                if (data == null) {
                    BlockState state = (c.cube() ? PrideTec.CUBE.get() :
                        PrideTec.PANE.get()).m_49966_();
                    for (Property<?> property : c.original().m_61147_())
                        if (state.m_61138_(property)) state = copy(state, c.original(), property);
                    level.m_7731_(p.pos, state, 3);
                    data = level.m_7702_(p.pos) instanceof GlassData d ? d : null;
                }
                if (data == null) return;
                // Shards are sent before the new data is applied to the block.
                for (ShardEvent event : result.shards())
                    GlassNetwork.shards(level, event);
                data.damageMetadata(p.facts.source() == GameplayRules.Source.HEAT, p.config,
                    p.facts.source() == GameplayRules.Source.EXPLOSION
                        ? p.motion.m_82541_().m_82490_(BlastDamage.shardSpeed(GameplayRules.energy(p.facts,p.config)))
                        : Vec3.f_82478_);
                data.apply(result.prepared(), p.id);
                HealingScheduler.damaged(data, p.config);
                // A hit that passes through and one that stops use different sounds and pitches.
                level.m_5594_(null, p.pos, result.through() ? SoundEvents.f_11983_ : SoundEvents.f_11985_,
                    SoundSource.BLOCKS, .55f, result.through() ? 1.25f : 1.5f);
            }
            Work w = WORK.get(level);
            if (w != null) w.committed++;
            // Any drop in material queues support checks on all six neighbours.
            if (result.prepared().material() < c.previousMaterial() - 1e-10)
                for (Direction side : Direction.values())
                    supportNeighbour(p, p.pos.m_121945_(side));
            // Propagation needs a non-explosion, non-secondary heavy impact, and it must be a
            // bullet or propagation must be enabled.
            if (p.explosion == null && !p.secondary &&
                (p.facts.source() == GameplayRules.Source.BULLET || p.config.propagation()) &&
                GameplayRules.heavyImpact(p.facts.source(), GameplayRules.energy(p.facts,p.config))) {
                PanePropagation.spread(level, p.pos, c.original(),
                    // Bullets spread from their contact point.
                    p.facts.source() == GameplayRules.Source.BULLET ? c.trace().m_82450_() : p.start,
                    p.motion, GameplayRules.energy(p.facts,p.config), p.config,
                    p.explosion != null ? p.explosion.m_252906_() : p.source,result.normalAxis(),
                    p.facts.source());
            }
            // A projectile that goes through or shatters the glass resumes past the contact point;
            // otherwise it hits normally.
            if (p.projectile != null) {
                if (result.through() || shattered) {
                    // Let the projectile continue past the glass with its original motion.
                    if (dev.pridetec.forge.compat.TaczCompat.isBullet(p.projectile))
                        dev.pridetec.forge.compat.TaczCompat.resume(p.projectile,
                            p.start, c.trace().m_82450_(), p.motion, p.timeLeft, p.facts.base());
                    else ArrowContinuation.resume(p.projectile, p.start, c.trace().m_82450_(),
                        p.motion, p.timeLeft);
                }
                else nativeHit(p, c.trace());
            }
        } finally { finish(p);
            // arrowState is set from whether the projectile is still in PENDING after finish.
            if (p.projectile != null) GlassNetwork.arrowState(p.projectile, PENDING.containsKey(p.projectile));
            ImpactMetrics.end(stamp); }
    }

    /**
     * Keeps one support check per position. If one is already queued it is reused, and if it is
     * running it is told to rerun.
     */
    private static void supportNeighbour(Pending cause, BlockPos pos) {
        if (!cause.level.m_46805_(pos) || !eligibleAt(cause.level, pos)) return;
        Work work = WORK.get(cause.level);
        ArrayDeque<Pending> queue = work == null ? null : work.queues.get(pos);
        if (queue != null) for (Pending pending : queue) if (pending.supportOnly) {
            if (pending.running) pending.supportAgain = true;
            return;
        }
        long id = ImpactMetrics.nextId();
        var stamp = ImpactMetrics.begin(id, "server", "capture");
        try {
            // The check copies the cause's motion, facts, source, tool and radius, and is
            // secondary, so it never propagates.
            Pending check = new Pending(cause.level, pos, cause.start, cause.motion,
                cause.facts, cause.config, null, cause.source, cause.tool,
                cause.explosionRadius, false, true, id);
            check.supportOnly = true;
            // Bullet-caused checks wait one tick before they can start.
            if (cause.facts.source() == GameplayRules.Source.BULLET)
                check.earliestStartTick = cause.level.m_46467_() + 1;
            // Carry the explosion over so drops follow the same rules as the cause.
            check.explosion = cause.explosion;
            // Copied along with the explosion so drops follow the same rule as the cause.
            check.explosionDrops = cause.explosionDrops;
            // offer's energy and source tests do not apply to support checks, but cap, eligibility
            // and permission still do.
            offer(check);
        } finally { ImpactMetrics.end(stamp); }
    }

    /**
     * Nothing happens when no projectile is held or it was already removed.
     */
    private static void nativeHit(Pending p, BlockHitResult hit) {
        if (p.projectile == null || p.projectile.m_213877_()) return;
        if (dev.pridetec.forge.compat.TaczCompat.isBullet(p.projectile)) {
            // TACZ bullets are discarded at the glass instead of running the vanilla hit.
            if (DebugTracers.active())
                DebugTracers.contact(p.projectile,hit.m_82450_(),p.facts.base(),0,
                    p.motion.m_82553_(),0,false);
            // After the optional debug tracer, the bullet is removed.
            p.projectile.m_146870_();
            return;
        }
        ((ProjectileAccess)p.projectile).glass$hit(hit);
        // An arrow that survives its hit is moved 0.05 back along its motion from the hit point.
        if (p.projectile instanceof AbstractArrow && !p.projectile.m_213877_())
            p.projectile.m_146884_(hit.m_82450_().m_82546_(p.motion.m_82541_().m_82490_(.05)));
    }

    /**
     * Rolls the original state's loot at the block centre with the given tool, plus the source
     * entity and explosion radius when present, and pops each stack.
     */
    static void dropOriginal(ServerLevel level, BlockPos pos, BlockState original,
                                     ItemStack tool, Entity source, Float explosionRadius) {
        LootParams.Builder loot = new LootParams.Builder(level)
            .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
            .m_287286_(LootContextParams.f_81463_, tool)
            .m_287286_(LootContextParams.f_81461_, original);
        if (source != null) loot.m_287289_(LootContextParams.f_81455_, source);
        if (explosionRadius != null)
            loot.m_287286_(LootContextParams.f_81464_, explosionRadius);
        for (ItemStack item : original.m_287290_(loot)) Block.m_49840_(level, pos, item);
    }

    private static void restore(Pending p) {
        // Only the Pending stored for the projectile restores it, putting it at its start with its
        // captured motion and clearing the client hold flag.
        if (p.projectile != null && PENDING.remove(p.projectile, p) && !p.projectile.m_213877_()) {
            p.projectile.m_146884_(p.start);
            p.projectile.m_20256_(p.motion);
            p.projectile.f_19812_ = true;
            GlassNetwork.arrowState(p.projectile, false);
        }
    }

    private static void finish(Pending p) {
        // Read before restore, because restore removes the PENDING entry this test relies on.
        boolean unresolved = p.bulletContact != null && PENDING.get(p.projectile) == p;
        restore(p);
        // A bullet still held by this job is removed if its block is unloaded; otherwise
        // TaczCompat.unchanged resolves it.
        if (unresolved && !p.projectile.m_213877_()) {
            // A held bullet over an unloaded block is discarded.
            if (!p.level.m_46805_(p.pos)) p.projectile.m_146870_();
            else dev.pridetec.forge.compat.TaczCompat.unchanged(p.projectile, p.start,
                p.bulletContact.m_82450_(), p.motion, p.timeLeft);
        }
        Work w = WORK.get(p.level);
        if (w == null) return;
        ArrayDeque<Pending> queue = w.queues.get(p.pos);
        // Counters change only if the job was still queued, so finishing the same job twice does
        // not count it twice.
        if (queue != null && queue.remove(p)) {
            w.queued--;
            if (p.running) w.inFlight--;
            if (queue.isEmpty()) w.queues.remove(p.pos);
        }
    }

    /**
     * Held TACZ bullets are removed and other projectiles restored. Removing Work first makes late
     * completions drop out in their callback.
     */
    public static void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ExplosionHooks.unload(level);
        Work w = WORK.remove(level);
        if (w != null) for (ArrayDeque<Pending> q : w.queues.values()) for (Pending p : q) {
            if (p.bulletContact != null && p.projectile != null) p.projectile.m_146870_();
            restore(p);
        }
        BOUNCES.entrySet().removeIf(e -> e.getValue().level() == level);
    }

    /**
     * Damaged glass is judged by its original state. The policy gets the block id, a tag test and
     * the dimension id.
     */
    public static boolean eligibleAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return false;
        BlockState original = level.m_7702_(pos) instanceof GlassData data ?
            data.original() : level.m_8055_(pos);
        return eligible(original) && GlassConfig.current().policy().allows(
            BuiltInRegistries.f_256975_.m_7981_(original.m_60734_()).toString(),
            name -> original.m_204336_(TagKey.m_203882_(
                Registries.f_256747_,
                new ResourceLocation(name))),
            level.m_46472_().m_135782_().toString());
    }

    public static boolean eligible(BlockState state) {
        // The pridetec excluded tag overrides every support rule.
        return !state.m_204336_(tag("excluded")) && supported(state);
    }

    public static boolean supported(BlockState state) {
        if (state.m_155947_()) return false;
        boolean pane = state.m_60734_() instanceof IronBarsBlock;
        // && binds tighter than ||, so the final shape test applies only to blocks matched by tag.
        // Listed blocks and stained classes skip it, and panes skip it too.
        return state.m_60713_(Blocks.f_50185_) || state.m_60713_(Blocks.f_50058_) ||
            state.m_60713_(Blocks.f_152498_) || state.m_60734_() instanceof StainedGlassBlock ||
            state.m_60734_() instanceof StainedGlassPaneBlock ||
            (state.m_204336_(tag("glass")) || state.m_204336_(tag(pane ? "glass_panes" : "glass_blocks"))) &&
                (pane || state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
    }

    /**
     * Tags are looked up in the pridetec namespace.
     */
    private static TagKey<Block> tag(String name) {
        return TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("pridetec", name));
    }

    /**
     * Generic so the property's value type matches when the value is copied from source to target.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState target, BlockState source,
                                                             Property<T> property) {
        return target.m_61124_(property, source.m_61143_(property));
    }

    /**
     * Static members only; no instances.
     */
    private PaneImpacts() {}
}
