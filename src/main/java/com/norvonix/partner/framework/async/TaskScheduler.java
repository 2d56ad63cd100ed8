package com.norvonix.partner.framework.async;

import java.util.concurrent.TimeUnit;

/**
 * Hands a runnable to a pool after a delay; ExtendedAsyncTask.executeWithScheduler leaves the
 * timing to it.
 */
public interface TaskScheduler {
    void schedule(Runnable runnable, long delay, TimeUnit unit);
}
