/*
 * Restores damaged glass blocks to their original state after a configured delay, tracked
 * separately for each server level. Block entities register when loaded and leave when removed.
 * Each damage or reconfiguration reschedules one job per block, kept in a map for lookup and in a
 * set ordered by due tick and then by scheduling order. The end-of-tick handler takes at most
 * PER_TICK due jobs and drops those whose block entity is gone or replaced. It restores the
 * original block when no entity is in the way, and otherwise retries after one heal interval.
 */
package dev.pridetec.forge;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;

public final class HealingScheduler {
  /**
   * Caps heals per level per tick; further due jobs wait for the next tick.
   */
  public static final int PER_TICK = 8;
  /**
   * Identity sets of loaded glass block entities, used by reconfigured to reschedule them.
   */
  private static final Map<ServerLevel, Set<GlassData>> LOADED = new WeakHashMap<>();

  private record Job(GlassData data, long due, long order) {}

  private static final class Schedule {
    final Map<GlassData, Job> byData = new IdentityHashMap<>();
    /**
     * order is unique within a schedule, so two jobs never compare equal and jobs due on the same
     * tick run in the order they were scheduled.
     */
    final NavigableSet<Job> jobs =
        new TreeSet<>(Comparator.comparingLong(Job::due).thenComparingLong(Job::order));
    /**
     * Last order number handed out; the first job gets 1.
     */
    long sequence;

    void remove(GlassData data) {
      Job old = byData.remove(data);
      if (old != null) {
        jobs.remove(old);
      }
    }
  }

  private static final Map<ServerLevel, Schedule> DUE = new WeakHashMap<>();

  public static void loaded(GlassData data) {
    if (data.m_58904_() instanceof ServerLevel level) {
      LOADED
          .computeIfAbsent(level, key -> Collections.newSetFromMap(new IdentityHashMap<>()))
          .add(data);
      if (GlassConfig.current().healing()) {
        schedule(
            data,
            data.healRemaining() > 0 ? data.healRemaining() : delay(GlassConfig.current()));
      }
    }
  }

  public static void removed(GlassData data) {
    if (data.m_58904_() instanceof ServerLevel level) {
      Set<GlassData> loaded = LOADED.get(level);
      if (loaded != null) {
        loaded.remove(data);
      }
      Schedule due = DUE.get(level);
      if (due != null) {
        due.remove(data);
      }
    }
  }

  public static void damaged(GlassData data, GameplayConfig config) {
    GameplayConfig active = GlassConfig.current();
    if (active.healing()) {
      // Healing must be on in the active config; the caller's config supplies the delay only if it
      // also has healing on.
      schedule(data, delay(config.healing() ? config : active));
    } else {
      data.pauseHealing();
    }
  }

  private static long delay(GameplayConfig c) {
    // Widened to long before adding; for example, delay 100 and interval 20 give a due tick 120
    // ticks after the current one.
    return c.healDelayTicks() + (long) c.healIntervalTicks();
  }

  private static void schedule(GlassData data, long delay) {
    if (data.m_58904_() instanceof ServerLevel level) {
      long due = level.m_46467_() + delay;
      data.healAfterTick(due);
      Schedule schedule = DUE.computeIfAbsent(level, key -> new Schedule());
      // Drops any earlier job so that each block has at most one pending job.
      schedule.remove(data);
      Job job = new Job(data, due, ++schedule.sequence);
      schedule.byData.put(data, job);
      schedule.jobs.add(job);
    }
  }

  public static int scheduled(ServerLevel level) {
    Schedule due = DUE.get(level);
    return due == null ? 0 : due.byData.size();
  }

  public static void reconfigured(MinecraftServer server) {
    // Every pending job is discarded and rebuilt with the new full delay, so earlier countdowns
    // start over.
    DUE.clear();
    GameplayConfig c = GlassConfig.current();
    for (ServerLevel level : server.m_129785_()) {
      Set<GlassData> loaded = LOADED.get(level);
      if (loaded == null) {
        continue;
      }
      for (GlassData data : loaded) {
        if (data.m_58901_()) {
          continue;
        }
        if (c.healing()) {
          schedule(data, delay(c));
        } else {
          data.pauseHealing();
        }
      }
    }
  }

  public static void tick(TickEvent.LevelTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    if (!(event.level instanceof ServerLevel level) || !GlassConfig.current().healing()) {
      return;
    }
    Schedule due = DUE.get(level);
    // Because the set is sorted, checking only the earliest job is enough to skip a tick with
    // nothing due.
    if (due == null || due.jobs.isEmpty() || due.jobs.first().due() > level.m_46467_()) {
      return;
    }

    for (int processed = 0;
        processed < PER_TICK
            && !due.jobs.isEmpty()
            && due.jobs.first().due() <= level.m_46467_();
        processed++) {
      Job job = due.jobs.pollFirst();
      GlassData data = job.data();
      due.byData.remove(data);
      // Skips jobs whose block entity is flagged by m_58901_, sits in an unloaded position, or is
      // no longer the entity at its position.
      if (data.m_58901_()
          || !level.m_46805_(data.m_58899_())
          || level.m_7702_(data.m_58899_()) != data) {
        continue;
      }
      BlockState original = data.original();
      // The original state's m_60812_ shape, moved to the block's position and split into boxes,
      // is the space that entities must leave.
      List<AABB> boxes =
          original
              .m_60812_(level, data.m_58899_())
              .m_83216_(
                  data.m_58899_().m_123341_(),
                  data.m_58899_().m_123342_(),
                  data.m_58899_().m_123343_())
              .m_83299_();
      boolean overlap = false;
      for (AABB box : boxes) {
        // Entities for which m_5833_ holds do not block healing.
        if (!level.m_6249_((Entity) null, box, entity -> !entity.m_5833_()).isEmpty()) {
          overlap = true;
          break;
        }
      }
      if (GameplayRules.canHeal(true, true, true, overlap)) {
        level.m_7731_(data.m_58899_(), original, 3);
      } else {
        // A blocked heal retries after one interval, not the full delay.
        schedule(data, GlassConfig.current().healIntervalTicks());
      }
    }
  }

  public static void unload(LevelEvent.Unload event) {
    if (event.getLevel() instanceof ServerLevel level) {
      // Removing both entries frees an unloaded level's blocks from tracking and scheduling.
      LOADED.remove(level);
      DUE.remove(level);
    }
  }

  private HealingScheduler() {}
}
