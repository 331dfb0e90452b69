/*
 * Keeps two weak per-level registries: every loaded glass block entity, and a due-time queue of
 * the glass waiting to heal. Lifecycle calls to loaded and removed keep both in step, and damaged,
 * loaded and reconfigured all go through schedule. Schedule stamps the due tick on the data and
 * replaces any earlier job, so each glass has at most one job. The post level tick drains due jobs
 * in due-then-insertion order and restores the original block state unless a non-spectator entity
 * overlaps its collision boxes, in which case it requeues. A config change clears every queue and
 * rebuilds it from the loaded registry.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Schedules glass healing: a per-level queue ordered by due time plus a weak index of loaded
 * glass for global reconfiguration, drained at most {@link #PER_TICK} per tick.
 */
public final class HealingScheduler {
    public static final int PER_TICK = 8;
    /**
     * The order field breaks ties between equal due times; without it the TreeSet comparator would
     * treat two glass due on the same tick as equal and keep only one.
     */
    private record Job(GlassData data, long due, long order) {}
    private static final class Schedule {
        /**
         * Identity map from glass to its single pending job, so a reschedule can find the old
         * entry and remove it from the sorted set.
         */
        final Map<GlassData, Job> byData = new IdentityHashMap<>();
        final NavigableSet<Job> jobs = new TreeSet<>(Comparator
                .comparingLong(Job::due).thenComparingLong(Job::order));
        /**
         * Incremented before each new job; three jobs due on tick 500 get orders 1, 2 and 3 and
         * drain in that order.
         */
        long sequence;

        void remove(GlassData data) {
            Job old = byData.remove(data);
            if (old != null) jobs.remove(old);
        }
    }
    /** Loaded glass per level; collected levels disappear automatically. */
    private static final Map<ServerLevel, Set<GlassData>> LOADED = new WeakHashMap<>();
    /** Glass with a due time per level; collected levels disappear automatically. */
    private static final Map<ServerLevel, Schedule> DUE = new WeakHashMap<>();

    public static void loaded(GlassData data) {
        if (data.getLevel() instanceof ServerLevel level) {
            // The identity-backed set matches glass entries by reference, not by equals.
            LOADED.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(data);
            // A positive remaining heal time is used as the delay; otherwise the full delay from
            // the current config applies.
            if (GlassConfig.current().healing())
                schedule(data, data.healRemaining() > 0 ? data.healRemaining()
                        : delay(GlassConfig.current()));
        }
    }

    public static void removed(GlassData data) {
        if (data.getLevel() instanceof ServerLevel level) {
            Set<GlassData> loaded = LOADED.get(level);
            if (loaded != null) loaded.remove(data);
            Schedule due = DUE.get(level);
            if (due != null) due.remove(data);
        }
    }

    public static void damaged(GlassData data, GameplayConfig c) {
        // Healing is paused whenever the active config disables it.
        GameplayConfig active = GlassConfig.current();
        // The passed config supplies the delay only when its own healing flag is on; otherwise the
        // active config's delay is used.
        if (active.healing()) schedule(data, delay(c.healing() ? c : active));
        else data.pauseHealing();
    }

    /**
     * Heal delay plus one interval, widened to long; 100 and 20 ticks give a delay of 120.
     */
    private static long delay(GameplayConfig c) { return c.healDelayTicks() + (long) c.healIntervalTicks(); }

    private static void schedule(GlassData data, long delay) {
        if (!(data.getLevel() instanceof ServerLevel level)) return;
        // Absolute due tick; game time 1000 with a delay of 120 gives 1120.
        long due = level.getGameTime() + delay;
        data.healAfterTick(due);
        Schedule schedule = DUE.computeIfAbsent(level, ignored -> new Schedule());
        // Removing first keeps one job per glass, so the latest call's due time wins.
        schedule.remove(data);
        Job job = new Job(data, due, ++schedule.sequence);
        schedule.byData.put(data, job);
        schedule.jobs.add(job);
    }

    /** Number of glass blocks queued for healing in the level. */
    public static int scheduled(ServerLevel level) {
        Schedule schedule = DUE.get(level);
        return schedule == null ? 0 : schedule.byData.size();
    }

    /** Reschedules every loaded glass block under the new config, or pauses it when healing is off. */
    public static void reconfigured(MinecraftServer server) {
        // Every queue is dropped, so only loaded, non-removed glass in the server's levels gets a
        // job again, all timed from now under the new config.
        DUE.clear();
        GameplayConfig c = GlassConfig.current();
        for (ServerLevel level : server.getAllLevels()) {
            Set<GlassData> loaded = LOADED.get(level);
            if (loaded == null) continue;
            for (GlassData data : loaded) if (!data.isRemoved()) {
                if (c.healing()) schedule(data, delay(c));
                else data.pauseHealing();
            }
        }
    }

    public static void tick(LevelTickEvent.Post event) {
        // With healing off nothing drains, so queued jobs stay where they are.
        if (!(event.getLevel() instanceof ServerLevel level) || !GlassConfig.current().healing()) return;
        Schedule schedule = DUE.get(level);
        // Cheap exit when the earliest job is not yet due, since the set is sorted by due tick.
        if (schedule == null || schedule.jobs.isEmpty() || schedule.jobs.first().due() > level.getGameTime()) return;
        int processed = 0;
        while (processed < PER_TICK && !schedule.jobs.isEmpty()
                && schedule.jobs.first().due() <= level.getGameTime()) {
            Job polled = schedule.jobs.pollFirst();
            GlassData data = polled.data();
            schedule.byData.remove(data);
            // Stale jobs count toward the per-tick limit as well.
            processed++;
            // Glass that is removed, in an unloaded chunk, or no longer the block entity at its
            // position is dropped here without being requeued.
            if (data.isRemoved() || !level.hasChunkAt(data.getBlockPos())
                    || level.getBlockEntity(data.getBlockPos()) != data) continue;
            BlockState original = data.original();
            // Heal only if no non-spectator entity overlaps the original collision shape.
            List<AABB> boxes = original.getCollisionShape(level, data.getBlockPos())
                    .move(data.getBlockPos().getX(), data.getBlockPos().getY(), data.getBlockPos().getZ()).toAabbs();
            boolean entityBlocks = false;
            for (AABB box : boxes)
                if (!level.getEntities((Entity) null, box,
                        entity -> !entity.isSpectator()).isEmpty()) { entityBlocks = true; break; }
            // Otherwise retry after one heal interval.
            if (GameplayRules.canHeal(true, true, true, entityBlocks)) level.setBlock(data.getBlockPos(), original, Block.UPDATE_ALL);
            else schedule(data, GlassConfig.current().healIntervalTicks());
        }
    }

    public static void unload(LevelEvent.Unload event) {
        // Both registries for the unloading level are dropped immediately rather than waiting for
        // weak-key collection.
        if (event.getLevel() instanceof ServerLevel level) { LOADED.remove(level); DUE.remove(level); }
    }

    private HealingScheduler() {}
}
