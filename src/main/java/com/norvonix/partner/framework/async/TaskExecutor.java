/*
 * Declares the front end for running work on the package's pools: three kinds of work
 * (ExtendedAsyncTask, PriorityRunnable and plain Runnable), each with plain, typed, named and
 * delayed overloads, and repeating ones for the two runnable kinds, plus queries and controls over
 * pools chosen by PoolType and name. getInstance returns the shared implementation held by
 * DefaultTaskExecutor.
 */
package com.norvonix.partner.framework.async;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public interface TaskExecutor {
    /**
     * Static interface method, so callers write TaskExecutor.getInstance() without naming the
     * implementation class.
     */
    static TaskExecutor getInstance() {
        return DefaultTaskExecutor.INSTANCE;
    }

    void execute(ExtendedAsyncTask task);
    void executeDelayed(ExtendedAsyncTask task, long delay, TimeUnit unit, TaskConfig.PoolType type, String name);
    void execute(ExtendedAsyncTask task, TaskConfig.PoolType type);
    void execute(ExtendedAsyncTask task, TaskConfig.PoolType type,String poolName);

    /**
     * PriorityRunnable carries its own priority number for queue order.
     */
    void execute(PriorityRunnable runnable);
    void executeRepeatedly(PriorityRunnable runnable, long initialDelay, long period, TimeUnit unit, TaskConfig.PoolType type, String name);
    void executeDelayed(PriorityRunnable runnable, long delay, TimeUnit unit, TaskConfig.PoolType type, String name);
    void execute(PriorityRunnable runnable, TaskConfig.PoolType type);
    void execute(PriorityRunnable runnable, TaskConfig.PoolType type, String poolName);

    /**
     * The same overloads as for PriorityRunnable, for work with no priority of its own.
     */
    void execute(Runnable runnable);
    void executeRepeatedly(Runnable runnable, long initialDelay, long period, TimeUnit unit, TaskConfig.PoolType type, String name);
    void executeDelayed(Runnable runnable, long delay, TimeUnit unit, TaskConfig.PoolType type, String name);
    void execute(Runnable runnable, TaskConfig.PoolType type);
    void execute(Runnable runnable, TaskConfig.PoolType type, String poolName);

    /*Inspect the running status of each pool*/
    boolean isActive(TaskConfig.PoolType type);
    boolean isActive(TaskConfig.PoolType type, String name);

    /**
     * Declared with java.util.concurrent pool types, so callers get only the standard pool methods
     * without a cast.
     */
    ThreadPoolExecutor getFixedPool(String name);
    ThreadPoolExecutor getSinglePool(String name);
    ScheduledThreadPoolExecutor getScheduledPool(String name);

    //Is any executors in shutdown states
    boolean isShutdown();
    //Is certain is in shutdown
    boolean isPoolShutdown(TaskConfig.PoolType type);
    boolean isPoolShutdown(String name);

    //Is the pool of the type (and name) paused
    boolean isPaused(TaskConfig.PoolType type);
    boolean isPaused(TaskConfig.PoolType type, String name);

    boolean cancelAll(TaskConfig.PoolType type);
    boolean cancelAll(TaskConfig.PoolType type, String name);

    boolean isBusy();

    boolean removePool(String name);

}
