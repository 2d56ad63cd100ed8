/*
 * Keeps a shared registry of thread pools and sends work to them. Typed pools are
 * SchedulingExecutors, made lazily per pool type and name. Named fixed, single and scheduled pools
 * are plain JDK executors. The create methods are synchronized, so concurrent first uses of one
 * key still build a single pool. The query, cancel and remove calls act on pools already
 * registered and never create one.
 */
package com.norvonix.partner.framework.async;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor behind TaskExecutor.getInstance(): one SchedulingExecutor from ExecutorFactory per
 * pool type and pool name, made on first use. A plain Runnable is wrapped in a PriorityRunnable,
 * because the pools' priority queues only take comparable work.
 */
class DefaultTaskExecutor implements TaskExecutor {

    /**
     * The single instance; the constructor is private, so every caller shares one registry of
     * pools.
     */
    static final DefaultTaskExecutor INSTANCE = new DefaultTaskExecutor();

    /**
     * Keyed "TYPE#name" for the typed pools and "fixed#name", "single#name", "scheduled#name" for
     * the others, so the name-based calls find every pool of a name.
     */
    private final Map<String, ThreadPoolExecutor> pools = new ConcurrentHashMap<String, ThreadPoolExecutor>();

    private DefaultTaskExecutor() {
    }

    /**
     * A null type counts as HIGH_IO and a null name becomes the text "null": key(null, null) and
     * key(HIGH_IO, null) are both "HIGH_IO#null". Enum names are upper case while the other
     * prefixes are lower case, so a typed key never clashes with a fixed, single or scheduled key.
     */
    private static String key(TaskConfig.PoolType type, String name) {
        return (type == null ? TaskConfig.PoolType.HIGH_IO : type).name() + "#" + name;
    }

    /**
     * Check and insert happen under the lock, so two threads asking for a new key get one shared
     * executor rather than two. The cast holds because only this method puts values under typed
     * keys.
     */
    private synchronized SchedulingExecutor pool(TaskConfig.PoolType type, String name) {
        SchedulingExecutor pool = (SchedulingExecutor) pools.get(key(type, name));
        if (pool == null) {
            pool = ExecutorFactory.getInstance().createExecutor(type);
            pools.put(key(type, name), pool);
        }
        return pool;
    }

    private SchedulingExecutor find(TaskConfig.PoolType type, String name) {
        return (SchedulingExecutor) pools.get(key(type, name));
    }

    @Override
    public void execute(ExtendedAsyncTask task) {
        // With no type and no name, the work goes to the "HIGH_IO#null" pool, the same one that
        // execute(task, HIGH_IO) uses.
        execute(task, TaskConfig.PoolType.HIGH_IO, null);
    }

    @Override
    public void executeDelayed(ExtendedAsyncTask task, long delay, TimeUnit unit, TaskConfig.PoolType type, String name) {
        // The task does its own delaying and is given only the pool that it will run on.
        task.executeDelayed(delay, unit, pool(type, name));
    }

    @Override
    public void execute(ExtendedAsyncTask task, TaskConfig.PoolType type) {
        execute(task, type, null);
    }

    @Override
    public void execute(ExtendedAsyncTask task, TaskConfig.PoolType type, String poolName) {
        task.execute(pool(type, poolName));
    }

    @Override
    public void execute(PriorityRunnable runnable) {
        execute(runnable, TaskConfig.PoolType.HIGH_IO, null);
    }

    @Override
    public void executeRepeatedly(PriorityRunnable runnable, long initialDelay, long period, TimeUnit unit, TaskConfig.PoolType type, String name) {
        pool(type, name).executeRepeatedly(runnable, initialDelay, period, unit);
    }

    @Override
    public void executeDelayed(PriorityRunnable runnable, long delay, TimeUnit unit, TaskConfig.PoolType type, String name) {
        pool(type, name).executeDelayed(runnable, delay, unit);
    }

    @Override
    public void execute(PriorityRunnable runnable, TaskConfig.PoolType type) {
        execute(runnable, type, null);
    }

    @Override
    public void execute(PriorityRunnable runnable, TaskConfig.PoolType type, String poolName) {
        pool(type, poolName).execute(runnable);
    }

    @Override
    public void execute(Runnable runnable) {
        // Plain Runnables are wrapped before they are queued, with the priority that the
        // PriorityRunnable constructor gives them.
        execute(new PriorityRunnable(runnable));
    }

    @Override
    public void executeRepeatedly(Runnable runnable, long initialDelay, long period, TimeUnit unit, TaskConfig.PoolType type, String name) {
        executeRepeatedly(new PriorityRunnable(runnable), initialDelay, period, unit, type, name);
    }

    @Override
    public void executeDelayed(Runnable runnable, long delay, TimeUnit unit, TaskConfig.PoolType type, String name) {
        executeDelayed(new PriorityRunnable(runnable), delay, unit, type, name);
    }

    @Override
    public void execute(Runnable runnable, TaskConfig.PoolType type) {
        execute(new PriorityRunnable(runnable), type, null);
    }

    @Override
    public void execute(Runnable runnable, TaskConfig.PoolType type, String poolName) {
        execute(new PriorityRunnable(runnable), type, poolName);
    }

    @Override
    public boolean isActive(TaskConfig.PoolType type) {
        return isActive(type, null);
    }

    /**
     * A pool is active while one of its threads runs a task.
     */
    @Override
    public boolean isActive(TaskConfig.PoolType type, String name) {
        // find, not pool, so asking about a pool that was never used returns false rather than
        // creating one.
        SchedulingExecutor pool = find(type, name);
        return pool != null && pool.getActiveCount() > 0;
    }

    @Override
    public synchronized ThreadPoolExecutor getFixedPool(String name) {
        ThreadPoolExecutor pool = pools.get("fixed#" + name);
        if (pool == null) {
            // One thread per core plus one; on a 4-core device that is 5. Core and maximum sizes
            // match and the queue has no bound, so extra work waits in the queue instead of adding
            // threads.
            int threads = Runtime.getRuntime().availableProcessors() + 1;
            pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), ThreadUtils.newThreadFactory(name));
            pools.put("fixed#" + name, pool);
        }
        return pool;
    }

    @Override
    public synchronized ThreadPoolExecutor getSinglePool(String name) {
        ThreadPoolExecutor pool = pools.get("single#" + name);
        if (pool == null) {
            // One thread with a FIFO queue, so work runs one task at a time in the order it was
            // submitted.
            pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), ThreadUtils.newThreadFactory(name));
            pools.put("single#" + name, pool);
        }
        return pool;
    }

    @Override
    public synchronized ScheduledThreadPoolExecutor getScheduledPool(String name) {
        ThreadPoolExecutor pool = pools.get("scheduled#" + name);
        if (pool == null) {
            pool = new ScheduledThreadPoolExecutor(1, ThreadUtils.newThreadFactory(name));
            pools.put("scheduled#" + name, pool);
        }
        // The cast holds because only this method stores values under "scheduled#" keys.
        return (ScheduledThreadPoolExecutor) pool;
    }

    @Override
    public boolean isShutdown() {
        // True as soon as any one registered pool is shut down, not only when all of them are.
        for (ThreadPoolExecutor pool : pools.values()) {
            if (pool.isShutdown()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPoolShutdown(TaskConfig.PoolType type) {
        // Checks only the pool with a null name for this type; named pools of the type are not
        // looked at.
        SchedulingExecutor pool = find(type, null);
        return pool != null && pool.isShutdown();
    }

    @Override
    public boolean isPoolShutdown(String name) {
        // Matching is by the "#name" suffix, so this covers the typed, fixed, single and scheduled
        // pools of the name; a null name matches "#null".
        for (Map.Entry<String, ThreadPoolExecutor> entry : pools.entrySet()) {
            if (entry.getKey().endsWith("#" + name) && entry.getValue().isShutdown()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPaused(TaskConfig.PoolType type) {
        return isPaused(type, null);
    }

    @Override
    public boolean isPaused(TaskConfig.PoolType type, String name) {
        SchedulingExecutor pool = find(type, name);
        return pool != null && pool.isPaused();
    }

    @Override
    public boolean cancelAll(TaskConfig.PoolType type) {
        return cancelAll(type, null);
    }

    /**
     * Takes the waiting work out of the pool's queue and cancels each task's future, so its
     * onCancelled runs; work already running is left to finish. True when anything was waiting.
     */
    @Override
    public boolean cancelAll(TaskConfig.PoolType type, String name) {
        SchedulingExecutor pool = find(type, name);
        if (pool == null) {
            return false;
        }
        List<Runnable> waiting = new ArrayList<Runnable>();
        // drainTo empties the queue into the list, so drained work never runs.
        pool.getQueue().drainTo(waiting);
        for (Runnable runnable : waiting) {
            // Only Futures are cancelled; anything else that was drained is simply dropped without
            // running.
            if (runnable instanceof Future) {
                ((Future<?>) runnable).cancel(true);
            }
        }
        return !waiting.isEmpty();
    }

    @Override
    public boolean isBusy() {
        for (ThreadPoolExecutor pool : pools.values()) {
            // Queued work counts as busy even while no thread is running.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shuts down and forgets every pool registered under the name.
     */
    @Override
    public synchronized boolean removePool(String name) {
        boolean removed = false;
        // Iterates over a copy of the keys because entries are removed during the loop.
        for (String key : new ArrayList<String>(pools.keySet())) {
            if (key.endsWith("#" + name)) {
                // shutdown lets work already queued finish but refuses new work; a later call with
                // this name builds a fresh pool.
                pools.remove(key).shutdown();
                removed = true;
            }
        }
        return removed;
    }
}
