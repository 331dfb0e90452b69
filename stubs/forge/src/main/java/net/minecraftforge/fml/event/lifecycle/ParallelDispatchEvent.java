// Stand-in for Forge 47's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent: work enqueued during the event runs when the loader processes it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {}
    private final List<Work> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(new Work(task, done));
        return done;
    }

    /**
     * Runs the enqueued work in order on the calling thread; a failure completes its future exceptionally and, once all
     * has run, stops the loading (thrown again), as a loading error stops the game.
     */
    public void processWork() {
        RuntimeException failed = null;
        for (Work w : work) {
            try { w.task().run(); w.done().complete(null); }
            catch (RuntimeException failure) { w.done().completeExceptionally(failure); if (failed == null) failed = failure; }
        }
        work.clear();
        if (failed != null) throw failed;
    }
}
