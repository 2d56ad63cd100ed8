package com.norvonix.partner.framework.async;

/**
 * The pool types that TaskExecutor routes work to, and the priorities that PriorityRunnable and
 * ExtendedAsyncTask map to queue values (MIN 10, NORM 5, MAX 1).
 */
public class TaskConfig {

    public enum PoolType {
        CPU,
        HIGH_IO,
        LOW_IO,
    }

    public enum Priority {
        MIN_PRIORITY,
        NORM_PRIORITY,
        MAX_PRIORITY,
    }
}
