/*
 * Measures time and thread allocation for stages of an impact when the bgb.impactMetrics system
 * property is true. begin records the start and marks the impact id as active on the calling
 * thread. end, called on the same thread with that stamp, restores the prior id so nested stages
 * unwind in order, and hands a Sample to the replaceable sink.
 */
package dev.pridetec.core;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class ImpactMetrics {
    public record Sample(long impactId,String side,String stage,long nanos,long allocatedBytes){}
    public record Stamp(long impactId,String side,String stage,long nanos,long allocatedBytes,long previousId){}
    public static volatile Consumer<Sample> sink=sample->{};
    private static final AtomicLong IDS=new AtomicLong();
    private static final ThreadLocal<Long> ACTIVE=ThreadLocal.withInitial(()->0L);
    public static long currentId(){return ACTIVE.get();}
    private ImpactMetrics(){}
    private static final class Allocation {
        /**
         * Holder class, so the management bean is looked up only when allocation is first
         * measured. It stays null when the platform bean is not the com.sun extension.
         */
        private static final ThreadMXBean BEAN=ManagementFactory.getThreadMXBean()
                instanceof ThreadMXBean bean?bean:null;
    }
    public static long nextId(){return IDS.incrementAndGet();}
    private static long allocated(){
        ThreadMXBean bean=Allocation.BEAN;
        return bean!=null&&bean.isThreadAllocatedMemorySupported()?
            bean.getThreadAllocatedBytes(Thread.currentThread().getId()):-1;
    }
    public static Stamp begin(long id,String side,String stage){
        if(!Boolean.getBoolean("bgb.impactMetrics")) return null;
        long previous=ACTIVE.get();
        ACTIVE.set(id);
        return new Stamp(id,side,stage,System.nanoTime(),allocated(),previous);
    }
    public static void end(Stamp stamp){
        if(stamp==null) return;
        long bytes=allocated();
        long elapsed=System.nanoTime()-stamp.nanos();
        ACTIVE.set(stamp.previousId());
        // Allocation is reported as -1 when either reading is unavailable.
        sink.accept(new Sample(stamp.impactId(),stamp.side(),stamp.stage(),
                elapsed,bytes>=0&&stamp.allocatedBytes()>=0?bytes-stamp.allocatedBytes():-1));
    }
}
