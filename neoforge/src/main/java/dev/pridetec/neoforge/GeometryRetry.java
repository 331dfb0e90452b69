/*
 * Keeps a deduplicated FIFO of geometry work that was still outstanding after submission, and
 * after each level tick pumps up to 16 ready items owned by that level. Entries hold weak
 * references to the owner and the work. Work whose owner is gone or removed, or which has nothing
 * left, is cancelled and dropped, and a level unload clears that level's entries.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.LatestWork;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Retries pending geometry work on its owner's level after each level tick.
 */
@EventBusSubscriber(modid = "pridetec")
public final class GeometryRetry {
    private static final int PER_TICK = 16;
    private static final int SCAN_LIMIT = 256;
    private record Pending(WeakReference<GlassData> owner, WeakReference<LatestWork<?>> work) {}
    /**
     * Guarded by its own monitor, which also guards REGISTERED.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    /**
     * Weakly keyed set of work already queued, so resubmitting the same work adds no second entry.
     */
    private static final Map<LatestWork<?>, Boolean> REGISTERED = new WeakHashMap<>();
    private GeometryRetry() {}

    public static void submit(GlassData owner, LatestWork<?> work) {
        // Pumps once right away; only work still outstanding afterwards is queued.
        work.pump();
        synchronized(PENDING) {
            if (!work.hasWork()) return;
            if (REGISTERED.put(work, Boolean.TRUE) == null) {
                PENDING.addLast(new Pending(new WeakReference<>(owner), new WeakReference<>(work)));
            }
        }
    }

    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        ArrayList<LatestWork<?>> ready = new ArrayList<>();
        ArrayList<Pending> selected = new ArrayList<>();
        synchronized(PENDING) {
            // Looks at no more than 256 entries from the front; entries put back go to the tail,
            // so one pass does not revisit them.
            int scan=Math.min(SCAN_LIMIT, PENDING.size());
            for(int i=0;i<scan;i++){
                Pending pending=PENDING.removeFirst();
                GlassData owner=pending.owner().get();
                LatestWork<?> work=pending.work().get();
                if(work==null){continue;}
                if(owner==null||owner.isRemoved()||!work.hasWork()){work.cancel();REGISTERED.remove(work);continue;}
                // Work for another level, work not yet ready, and anything beyond the 16 already
                // chosen is rotated to the tail.
                if(owner.getLevel()!=event.getLevel()||!work.ready()||ready.size()>=PER_TICK){PENDING.addLast(pending);continue;}
                ready.add(work); selected.add(pending);
            }
            // Selected entries also return to the tail and are dropped on a later pass once
            // hasWork is false.
            PENDING.addAll(selected);
        }
        // Pumping happens after the lock is released, so pump runs without holding the queue lock.
        for(LatestWork<?> work:ready)work.pump();
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        synchronized(PENDING) {
            Iterator<Pending> iterator=PENDING.iterator();
            while(iterator.hasNext()){
                Pending pending=iterator.next(); GlassData owner=pending.owner().get(); LatestWork<?> work=pending.work().get();
                // Entries whose owner has already been collected are cleared as well, whichever
                // level is unloading.
                if(owner==null||owner.getLevel()==event.getLevel()){
                    if(work!=null){work.cancel();REGISTERED.remove(work);}
                    iterator.remove();
                }
            }
        }
    }
}
