/*
 * Tests four work queues using executors the test drives itself. GeometryWork shares one future
 * per key, evicts beyond its capacity, drops failed builds and surfaces executor rejection.
 * PriorityWork puts urgent tasks ahead of normal ones. LatestWork delivers only the newest valid
 * request. BlockingWork blocks submitters while full.
 */
package dev.pridetec.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** The work queues behind geometry builds, snapshot decodes and latest-only requests. */
class WorkQueuesTest {
    /** Holds tasks until run() so the test decides when they execute. */
    private static final class Manual implements Executor {
        final List<Runnable> tasks = new ArrayList<>();
        public void execute(Runnable task) { tasks.add(task); }
        /**
         * Takes tasks from the head, so they run in submission order, and rechecks the list, so
         * tasks queued while draining also run.
         */
        void runAll() { while (!tasks.isEmpty()) tasks.remove(0).run(); }
    }

    @Test
    void geometryWorkSharesBuildsEvictsAndRetriesFailures() {
        Manual executor = new Manual();
        GeometryWork<String, Integer> work = new GeometryWork<>(2, executor);
        AtomicInteger builds = new AtomicInteger();
        CompletableFuture<Integer> first = work.get("a", builds::incrementAndGet);
        // Nothing has run yet, so the pending future itself is shared and the second supplier is
        // never used.
        assertSame(first, work.get("a", builds::incrementAndGet));
        executor.runAll();
        assertEquals(1, first.join());
        work.get("b", () -> 2); work.get("c", () -> 3);
        // With capacity 2, adding b and c leaves a least recently used. Since b and c are still
        // pending, unfinished entries count toward capacity.
        assertNotSame(first, work.get("a", () -> 4), "the least recently used key was evicted");

        CompletableFuture<Integer> failed = work.get("x", () -> { throw new IllegalStateException(); });
        executor.runAll();
        assertTrue(failed.isCompletedExceptionally());
        // A failed future is not kept, so the next get for x starts a fresh build.
        assertNotSame(failed, work.get("x", () -> 5));
        GeometryWork<String, Integer> rejecting = new GeometryWork<>(2, task -> { throw new RejectedExecutionException(); });
        // The executor throws on submit, and whatever get or join then throws must satisfy
        // LatestWork.rejected.
        assertTrue(LatestWork.rejected(assertThrows(Exception.class, () -> rejecting.get("k", () -> 1).join())));
    }

    @Test
    void priorityWorkRunsUrgentFirstAndRejectsWhenFull() {
        Manual executor = new Manual();
        PriorityWork work = new PriorityWork(executor, 1, 2);
        List<String> order = new ArrayList<>();
        work.execute(() -> order.add("running"));
        work.execute(() -> order.add("normal"));
        work.urgent(() -> order.add("urgent"));
        // The test expects one task passed to the executor and two held, so a fourth is refused at
        // once.
        assertThrows(RejectedExecutionException.class, () -> work.execute(() -> order.add("over")));
        executor.runAll();
        // runAll runs the first task, then urgent ahead of normal even though urgent was submitted
        // later.
        assertEquals(List.of("running", "urgent", "normal"), order);
    }

    @Test
    void latestWorkDeliversOnlyTheNewestValidRequest() {
        Manual starts = new Manual();
        LatestWork<String> work = new LatestWork<>();
        List<String> delivered = new ArrayList<>();
        CompletableFuture<String> slow = new CompletableFuture<>();
        work.replace(() -> true, () -> slow, Runnable::run, (value, error) -> delivered.add(value));
        work.pump();
        // The slow future is still open, so the running request keeps the slot busy.
        assertFalse(work.ready());
        work.replace(() -> true, () -> CompletableFuture.completedFuture("new"), Runnable::run, (value, error) -> delivered.add(value));
        slow.complete("old");
        assertTrue(delivered.isEmpty(), "a superseded result is dropped");
        // Only now does the newest request start, and its completed future is delivered inline
        // through Runnable::run.
        work.pump();
        assertEquals(List.of("new"), delivered);
        assertFalse(work.hasWork());

        work.replace(() -> false, () -> CompletableFuture.completedFuture("stale"), Runnable::run, (value, error) -> delivered.add(value));
        // The validity check returns false, so pump drops the request without calling its
        // callback.
        work.pump();
        assertFalse(work.hasWork());
        work.replace(() -> true, () -> CompletableFuture.failedFuture(new RejectedExecutionException()), starts,
            (value, error) -> delivered.add("rejected"));
        work.pump();
        // The start fails with a rejection, and the unchanged delivered list shows the callback
        // was not called.
        starts.runAll();
        assertTrue(work.ready(), "a rejected start stays queued for the next pump");
        assertEquals(List.of("new"), delivered);
        work.replace(() -> true, () -> CompletableFuture.completedFuture("refused"), task -> { throw new RejectedExecutionException(); },
            (value, error) -> delivered.add(value));
        work.pump();
        assertTrue(work.ready(), "a refused completion frees the slot and keeps the request queued");
    }

    @Test
    void blockingWorkWaitsForRoomAndRefusesAfterClose() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(3);
        BlockingWork work = new BlockingWork(1, 1, Thread::new);
        work.execute(() -> { try { release.await(); } catch (InterruptedException e) { } done.countDown(); });
        work.execute(done::countDown);
        Thread submitter = new Thread(() -> work.execute(done::countDown));
        submitter.start();
        // Waits at most 300 ms. The first task holds the worker and the second fills the queue, so
        // the third submit cannot return.
        submitter.join(300);
        assertTrue(submitter.isAlive(), "a full queue blocks the submitter");
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        work.close();
        assertThrows(RejectedExecutionException.class, () -> work.execute(() -> { }));
    }
}
