/*
 * Gathers thread-priority helpers: constants, a switch that gates priority changes, a wrapper that
 * sets the calling thread's Android priority, and a thread factory whose threads apply a chosen
 * priority to themselves when they start. The factory resets daemon status and Java priority, so
 * created threads do not inherit them from the thread that asked for them.
 */
package com.norvonix.partner.framework.async;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    public static final int PRIORITY_BACKGROUND = Process.THREAD_PRIORITY_BACKGROUND;
    public static final int PRIORITY_LOW = 9;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOWEST = Process.THREAD_PRIORITY_LOWEST;

    /**
     * Read before priority decisions in PriorityRunnable, ExtendedAsyncTask and the threads made
     * here; starts true.
     */
    private static volatile boolean priorityEnabled = true;

    public static boolean isPriorityEnabled(){
        return priorityEnabled;
    }
    /**
     * Process.setThreadPriority with one argument acts on the calling thread, so this must run on
     * the thread being adjusted.
     */
    public static void setThreadPriority(int priority){
        Process.setThreadPriority(priority);
    }

    public static void setBackgroundPriority(){
        setThreadPriority(PRIORITY_BACKGROUND);
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        /**
         * Applied by each created thread to itself when it starts; defaults to background.
         */
        private int priority = PRIORITY_BACKGROUND;
        private final ThreadGroup group;
        private final String namePrefix;

        NamedThreadFactory(String poolName,int priority) {
            this.priority = priority;
            // Threads join the security manager's group when one is installed, else the group of
            // the thread creating the factory.
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            // Example: the first factory made for pool io names its threads
            // singlepool-io-1-thread-1, singlepool-io-1-thread-2; the middle number counts
            // factories made by this class and the last counts threads per factory.
            namePrefix = "singlepool-"+poolName+"-" +
                    POOL_NUMBER.getAndIncrement() +
                    "-thread-";
        }

        NamedThreadFactory(String poolName){
            this(poolName,PRIORITY_BACKGROUND);
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement()){
                // Priority is set inside run because Process.setThreadPriority affects only the
                // calling thread, here the new thread itself.
                @Override
                public void run() {
                    // 设定线程的调度级
                    if(isPriorityEnabled()){
                        setThreadPriority(priority);
                    }
                    super.run();

                }
            };

            // New threads copy daemon status and Java priority from their creating thread, so both
            // are reset to non-daemon and NORM_PRIORITY.
            if(t.isDaemon()){
                t.setDaemon(false);
            }

            if(t.getPriority() != Thread.NORM_PRIORITY){
                t.setPriority(Thread.NORM_PRIORITY);
            }



            return t;
        }


    }

    /**
     * Created threads use background priority.
     */
    public static ThreadFactory newThreadFactory(String poolName){
        return new NamedThreadFactory(poolName);
    }

    public static ThreadFactory newThreadFactory(String poolName,int priority){
        return new NamedThreadFactory(poolName,priority);
    }
}
