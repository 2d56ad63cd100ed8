/*
 * Extends ThreadPoolExecutor with a pause gate and Handler-based delayed and repeating submission.
 * Every worker passes through the PauseController in beforeExecute, so pause stops new tasks from
 * starting while running ones finish. Delayed and repeating work is timed by messages on one
 * static HandlerThread shared by all instances and started by the first such call; when a message
 * arrives, the work is handed to execute on this pool.
 */
package com.norvonix.partner.framework.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class SchedulingExecutor extends ThreadPoolExecutor {

    /**
     * Static, so every executor shares one scheduling thread; it only posts work to pools and does
     * not run the tasks itself.
     */
    public static final HandlerThread SCHEDULE_THREAD = new HandlerThread("async task schedule handler");
    private PauseController pauseController;
    private TaskConfig.PoolType poolType = TaskConfig.PoolType.HIGH_IO;

    private final ThreadGroup  threadGroup;
    private final ThreadFactory threadFactory;


    /**
     * Threads from this constructor are named other1, other2 and so on, in one group.
     */
    public SchedulingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        pauseController = new PauseController();
        threadGroup = new ThreadGroup("Group # other");
        threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(threadGroup,runnable,"other"+threadNumber.getAndIncrement());
            }
        };

        setThreadFactory(threadFactory);
    }

    public SchedulingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,TaskConfig.PoolType poolType) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.poolType = poolType;
        pauseController = new PauseController();
        threadGroup = new ThreadGroup("Group # "+poolType.name());
        threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                // Names threads after the pool type, e.g. CPU#1, CPU#2, in a group named after the
                // type.
                return new Thread(threadGroup, runnable, poolType.name()+"#"+threadNumber.getAndIncrement());
            }
        };

        setThreadFactory(threadFactory);
    }


    /**
     * Runs on the worker thread just before each task, so a paused executor holds each worker here
     * with its task already taken from the queue.
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        try {
            pauseController.await();
        } catch (InterruptedException e) {
            // An interrupt while paused is printed, and the task then runs anyway.
            e.printStackTrace();
        }
        super.beforeExecute(t, r);
    }

    public boolean isPaused(){
        return pauseController.isPaused();
    }

    public void resume(){
        pauseController.resume();
    }

    public void pause(){
        pauseController.pause();
    }

    /**
     * The delay goes through toMillis, which truncates: 1500 microseconds becomes 1 ms, and
     * anything under 1 ms becomes 0.
     */
    public void executeDelayed(final Runnable runnable, long delay, TimeUnit unit){

        // The check and the start share a lock, so two first submissions start the thread once.
        synchronized (SCHEDULE_THREAD) {
            if(SCHEDULE_THREAD.getState() == Thread.State.NEW){
                SCHEDULE_THREAD.start();
            }
        }

        // A new Handler per call, bound to the schedule thread's looper; getLooper waits until
        // that looper is ready.
        Handler handler = new Handler(SCHEDULE_THREAD.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                // The runnable then passes through the queue and the pause gate like any other
                // task.
                execute(runnable);
                super.handleMessage(msg);
            }
        };

        handler.sendEmptyMessageDelayed(0,unit.toMillis(delay));
    }

    /**
     * Each period starts when the previous message is handled, not when the run ends; for a
     * repeated task future, a submission that finds the previous run still in progress does
     * nothing.
     */
    public void executeRepeatedly(final Runnable runnable, final long initialDelay, final long period, final TimeUnit unit){

        synchronized (SCHEDULE_THREAD) {
            if(SCHEDULE_THREAD.getState() == Thread.State.NEW){
                SCHEDULE_THREAD.start();
            }
        }

        Handler handler = new Handler(SCHEDULE_THREAD.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                execute(runnable);
                super.handleMessage(msg);

                while(pauseController.isPaused());
                // Re-posts to itself, so each handled message schedules the next one a period
                // later.
                sendEmptyMessageDelayed(0,unit.toMillis(period));
            }
        };

        handler.sendEmptyMessageDelayed(0,unit.toMillis(initialDelay));
    }



    public TaskConfig.PoolType getPoolType() {
        return poolType;
    }
}
