/*
 * Wraps an executor so that at most parallelism tasks run at once and the rest wait in two queues
 * with a shared bound. When a task ends, finished hands its slot straight to the next queued task,
 * urgent before normal, and frees the slot only when both queues are empty.
 */
package dev.pridetec.core;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class PriorityWork implements Executor {
    private final Executor executor;
    private final int parallelism, capacity;
    private final ArrayDeque<Runnable> urgent=new ArrayDeque<>(), normal=new ArrayDeque<>();
    /**
     * Slots in use, guarded by this object's monitor. A slot is taken in offer and kept across
     * queued tasks until finished finds nothing left to run.
     */
    private int running;
    public PriorityWork(Executor executor, int parallelism, int capacity) {
        if(parallelism<1||capacity<1) throw new IllegalArgumentException("Invalid work limits");
        this.executor=executor;
        this.parallelism=parallelism;
        this.capacity=capacity;
    }
    @Override public void execute(Runnable task){offer(task,false);}
    public void urgent(Runnable task){offer(task,true);}
    private synchronized void offer(Runnable task, boolean priority) {
        if(running<parallelism){running++;dispatch(task);return;}
        // The capacity covers both queues together, so urgent tasks are refused once normal ones
        // fill it.
        if(urgent.size()+normal.size()>=capacity) throw new RejectedExecutionException("Glass worker queue full");
        (priority?urgent:normal).add(task);
    }
    private void dispatch(Runnable task){
        // A task the executor refuses gives its slot back.
        try{executor.execute(()->{try{task.run();}finally{finished();}});}
        catch(RejectedExecutionException refused){running--;throw refused;}
    }
    private synchronized void finished(){
        Runnable next=!urgent.isEmpty()?urgent.poll():normal.poll();
        if(next==null) running--;
        else dispatch(next);
    }
}
