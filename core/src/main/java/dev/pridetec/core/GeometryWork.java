/*
 * Caches asynchronous geometry results by key, building each missing value once on an executor and
 * keeping only the most recently used entries. The shared static executors send work to two daemon
 * threads through PriorityWork, where bullets take the urgent queue. Snapshot decoding has its own
 * thread. Callers get the same future for a key until it is evicted or cleared, or its build
 * fails.
 */
package dev.pridetec.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class GeometryWork<K, V> {
    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * At most two tasks run at once and up to 2048 more wait; past that, submissions throw
     * RejectedExecutionException.
     */
    private static final PriorityWork PRIORITY = new PriorityWork(Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "glass-geometry-" + THREADS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }), 2, 2048);
    public static final Executor WORKER = PRIORITY;
    public static final Executor BULLET_WORKER = PRIORITY::urgent;
    public static final Executor SNAPSHOT_WORKER = new BlockingWork(1, 1, task -> {
        Thread thread = new Thread(task, "glass-snapshot-decode");
        thread.setDaemon(true);
        return thread;
    });
    private final int limit;
    private final Executor executor;
    /**
     * Access order puts the least recently used key first in iteration, which is the key the
     * eviction loop removes. get reorders such a map, so reads also hold the lock.
     */
    private final Map<K, CompletableFuture<V>> entries = new LinkedHashMap<>(16, .75F, true);
    public GeometryWork(int limit, Executor executor) {
        if (limit < 1) throw new IllegalArgumentException("positive cache limit required");
        this.limit = limit;
        this.executor = executor;
    }
    public CompletableFuture<V> get(K key, Supplier<V> build) {
        CompletableFuture<V> promise;
        synchronized (entries) {
            CompletableFuture<V> result = entries.get(key);
            // A pending future is returned too, so concurrent callers for one key share one build.
            if (result != null) return result;
            result = new CompletableFuture<>();
            entries.put(key, result);
            while (entries.size() > limit) entries.remove(entries.keySet().iterator().next());
            promise = result;
        }
        try {
            // The build is scheduled outside the lock, so slow work never blocks other lookups.
            executor.execute(() -> {
                try {
                    promise.complete(build.get());
                } catch (Throwable failure) {
                    synchronized (entries) {
                        // Two-argument remove drops the entry only if it still maps to this
                        // promise, so a failure never removes a newer entry for the same key, and
                        // failed builds are not cached.
                        entries.remove(key, promise);
                    }
                    promise.completeExceptionally(failure);
                }
            });
        } catch (RuntimeException error) {
            // A rejected submission is handled the same way, so the caller gets a failed future
            // instead of an exception.
            synchronized (entries) {
                entries.remove(key, promise);
            }
            promise.completeExceptionally(error);
        }
        return promise;
    }
    /**
     * Clearing only forgets the futures; builds already scheduled still complete the futures their
     * callers hold.
     */
    public void clear() { synchronized (entries) { entries.clear(); } }
}
