/*
 * Builds SchedulingExecutor pools sized by a PoolType, each fed by a PriorityBlockingQueue so
 * waiting work leaves the queue in the order its compareTo gives. Callers reach the one factory
 * through getInstance, which also refreshes the processor count that sizes the CPU pool before
 * createExecutor reads it.
 */
package com.norvonix.partner.framework.async;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExecutorFactory {
    private static int cpuCount = 2;

    public static int LOW_IO_MAX_THREADS = 10;
    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates the instance once even when several threads call first.
     */
    private static class Holder{
        private static final ExecutorFactory INSTANCE = new ExecutorFactory();
    }

    public static ExecutorFactory getInstance(){
        cpuCount = Runtime.getRuntime().availableProcessors(); // 得到cpu的核心数
        return Holder.INSTANCE;
    }

    public SchedulingExecutor createExecutor(TaskConfig.PoolType poolType){
        SchedulingExecutor executor;
        // A null type falls back to HIGH_IO, the same five-thread pool as the default branch.
        if(poolType == null){
            poolType = TaskConfig.PoolType.HIGH_IO;
        }
        switch (poolType){
            case CPU:
                // Core and max are both processors plus one, so with 4 processors the pool keeps 5
                // threads.
                executor = new SchedulingExecutor(cpuCount+1,cpuCount+1,0L,TimeUnit.MILLISECONDS,new PriorityBlockingQueue<Runnable>(),poolType);
                break;

            case HIGH_IO:
                executor = new SchedulingExecutor(5,5,0L,TimeUnit.MILLISECONDS,new PriorityBlockingQueue<Runnable>(),poolType);
                break;

            case LOW_IO:
                // The 10 given to PriorityBlockingQueue is its initial capacity;
                // DiscardOldestPolicy drops the queue head, which in a priority queue is the entry
                // with the smallest priority number, then retries the new task.
                executor = new SchedulingExecutor(LOW_IO_MAX_THREADS,10,60, TimeUnit.SECONDS,new PriorityBlockingQueue<Runnable>(10),poolType);
                executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
                break;

            default:
                executor = new SchedulingExecutor(5,5,0L,TimeUnit.MILLISECONDS,new PriorityBlockingQueue<Runnable>(),poolType);
                break;
        }

        return executor;

    }


}
