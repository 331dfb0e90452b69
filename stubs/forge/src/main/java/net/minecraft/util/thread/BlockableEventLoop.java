// Stand-in for Minecraft 1.20.1's net.minecraft.util.thread.BlockableEventLoop (SRG names): a task queue run by its owner thread.
package net.minecraft.util.thread;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final ConcurrentLinkedQueue<R> pending = new ConcurrentLinkedQueue<>();
    private volatile Thread owner = Thread.currentThread();

    protected abstract R m_6681_(Runnable runnable);

    /** tell: queue a task for the owner thread. */
    public void m_6937_(R task) { pending.add(task); }
    @Override public void execute(Runnable task) { m_6937_(m_6681_(task)); }
    public boolean m_18695_() { return Thread.currentThread() == owner; }
    /** The thread that runs the tasks from now on. */
    public void setOwner(Thread thread) { owner = thread; }

    /** runAllTasks: runs what is queued, including tasks queued meanwhile. */
    public void m_18699_() {
        owner = Thread.currentThread();
        for (R task; (task = pending.poll()) != null; ) task.run();
    }
}
