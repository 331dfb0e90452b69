/*
 * Runs at most one asynchronous request at a time and keeps only the newest pending one, so
 * superseded requests are never started. replace queues a request and pump starts it if nothing is
 * running. The future's completion goes through the request's own executor into finish, which
 * delivers the result only if that request is still the latest and still valid. finish does not
 * start the next request, so the owner must keep calling pump while hasWork is true.
 */
package dev.pridetec.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class LatestWork<V> {
    private record Request<V>(BooleanSupplier valid, Supplier<CompletableFuture<V>> start,
                                Executor dispatch, BiConsumer<V, Throwable> complete) {}
    /**
     * latest is the queued request and stays set while it runs until it finishes; running is the
     * one in flight. Both are guarded by this object's monitor.
     */
    private Request<V> latest, running;
    public synchronized void replace(BooleanSupplier valid, Supplier<CompletableFuture<V>> start,
                                     Executor dispatch, BiConsumer<V, Throwable> complete) {
        latest=new Request<>(valid,start,dispatch,complete);
    }
    public synchronized void cancel(){latest=null;}
    public synchronized boolean hasWork(){return latest!=null||running!=null;}
    public synchronized boolean ready(){return latest!=null&&running==null;}
    public void pump() {
        Request<V> request;
        synchronized(this) {
            if(running!=null||latest==null) return;
            request=latest;
            // A request that has become invalid before starting is dropped without its completion
            // callback.
            if(!request.valid().getAsBoolean()){latest=null;return;}
            running=request;
        }
        CompletableFuture<V> future;
        // If start throws, finish runs directly on this thread.
        try{future=request.start().get();}catch(Throwable error){finish(request,null,error);return;}
        // Completion is handed to the request's own executor before any state is touched. If that
        // executor refuses it, the slot is freed and the request stays queued for a later pump.
        future.whenComplete((value,failure)->{
            try{request.dispatch().execute(()->finish(request,value,failure));}
            catch(RejectedExecutionException refused){synchronized(this){if(running==request) running=null;}}
        });
    }
    private void finish(Request<V> request, V value, Throwable error) {
        synchronized(this) {
            if(running==request) running=null;
            // A request that was replaced or cancelled while running finishes silently, and its
            // freed slot lets the next pump start the newer one.
            if(latest!=request) return;
            if(!request.valid().getAsBoolean()){latest=null;return;}
            // A rejected start stays queued so a later pump can retry it.
            if(rejected(error)) return;
            latest=null;
        }
        request.complete().accept(value,error);
    }
    public static boolean rejected(Throwable error){
        while(error instanceof CompletionException||error instanceof ExecutionException)
            error=error.getCause();
        return error instanceof RejectedExecutionException;
    }
}
