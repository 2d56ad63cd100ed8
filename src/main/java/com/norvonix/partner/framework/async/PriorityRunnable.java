/*
 * Wraps a Runnable with a queue priority so it can wait in the executors' PriorityBlockingQueue
 * next to task futures. compareTo orders by the priority number, smaller first, against other
 * PriorityRunnables and ExtendedAsyncTask futures alike, and run lowers the pool thread to
 * background priority before calling the wrapped runnable.
 */
package com.norvonix.partner.framework.async;

import android.os.Process;

import java.util.concurrent.atomic.AtomicLong;

public class PriorityRunnable implements Comparable<Object>,Runnable{

    /**
     * Shared by all instances; each constructor takes the next value, so numbers grow in creation
     * order from 0.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(0);
    /**
     * 5 is the NORM value, which the one-argument constructor keeps.
     */
    public int priority = 5;
    private int threadPriority = ThreadUtils.PRIORITY_BACKGROUND;
    private Runnable runnable;
    long sequenceNumber;

    public PriorityRunnable(Runnable runnable){
        this.runnable = runnable;
        sequenceNumber = SEQUENCE.getAndIncrement();
    }

    /**
     * Maps MIN to 10, NORM to 5 and MAX to 1; null is treated as NORM.
     */
    public PriorityRunnable(Runnable runnable,TaskConfig.Priority p){
        this.runnable = runnable;
        sequenceNumber = SEQUENCE.getAndIncrement();
        if(p == null){
            p = TaskConfig.Priority.NORM_PRIORITY;
        }
        int mapped = this.priority;
        switch (p){
            case MIN_PRIORITY:
                mapped = 10;
                break;
            case NORM_PRIORITY:
                mapped = 5;
                break;
            case MAX_PRIORITY:
                mapped = 1;
                break;
        }

        this.priority = mapped;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Changing the number after the runnable is queued does not move it in the queue.
     */
    public void setPriority(TaskConfig.Priority p) {
        if(p == null){
            p = TaskConfig.Priority.NORM_PRIORITY;
        }
        int mapped = this.priority;
        switch (p){
            case MIN_PRIORITY:
                mapped = 10;
                break;
            case NORM_PRIORITY:
                mapped = 5;
                break;
            case MAX_PRIORITY:
                mapped = 1;
                break;
        }

        this.priority = mapped;
    }

    @Override
    public void run() {
        // 在Runnable的线程逻辑里面重新设定线程调度优先级
        if(ThreadUtils.isPriorityEnabled()) {
            // Process.setThreadPriority acts on the calling pool thread, and the change stays on
            // that thread for later tasks it runs.
            Process.setThreadPriority(threadPriority);
        }
        runnable.run();
    }

    // 优先级数值越小越先执行
    @Override
    public int compareTo(Object o) {
        if (o instanceof ExtendedAsyncTask.PrioritizedFuture) {
            int my = this.priority;
            int their = ((ExtendedAsyncTask.PrioritizedFuture)o).priority;
            return my < their ? -1: (my > their ? 1 : 0);
        }else if(o instanceof PriorityRunnable){

            int my = this.priority;
            int their = ((PriorityRunnable)o).priority;

            return my < their ? -1: (my > their ? 1 : 0);
        }

        return 0;
    }


}
