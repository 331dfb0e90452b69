/*
 * Runs tasks on a fixed number of worker threads behind a bounded queue. When the queue is full,
 * the rejection handler keeps the calling thread waiting until the task fits, so producers are
 * slowed down rather than refused. Shutdown or interruption of the caller turns a submission into
 * a RejectedExecutionException.
 */
package dev.pridetec.core;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded, cancellation-responsive executor. A full queue blocks the submitter until space frees up. */
public final class BlockingWork implements Executor, AutoCloseable {
    private final ThreadPoolExecutor executor;

    public BlockingWork(int parallelism, int capacity, ThreadFactory factory) {
        executor = new ThreadPoolExecutor(parallelism, parallelism, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity), factory, (task, pool) -> {
                    if (pool.isShutdown()) throw new RejectedExecutionException("Glass decoder stopped");
                    try {
                        // Waits in 100 ms slices so that a shutdown during the wait is noticed.
                        while (!pool.getQueue().offer(task, 100, TimeUnit.MILLISECONDS)) {
                            if (pool.isShutdown()) throw new RejectedExecutionException("Glass decoder stopped");
                        }
                        // If shutdown came right after queuing, the task is pulled back and
                        // rejected; if a worker already took it, remove fails and the task runs.
                        if (pool.isShutdown() && pool.remove(task))
                            throw new RejectedExecutionException("Glass decoder stopped");
                    } catch (InterruptedException e) {
                        // Restores the caller's interrupt flag before reporting the failure.
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
    }

    @Override public void execute(Runnable command) { executor.execute(command); }
    /**
     * shutdownNow interrupts running workers and drops queued tasks.
     */
    @Override public void close() { executor.shutdownNow(); }
}
