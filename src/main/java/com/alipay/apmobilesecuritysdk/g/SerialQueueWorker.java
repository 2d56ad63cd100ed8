/*
 * Runs the tasks held by a SerialQueue one after another on the current thread, taking each from
 * the head of its task list, and when the list is empty sets the queue's worker to null and
 * returns.
 */
package com.alipay.apmobilesecuritysdk.g;

final class SerialQueueWorker implements Runnable {
    final SerialQueue queue;

    SerialQueueWorker(SerialQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        Runnable runnable;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        } catch (Exception e) {
        }
        // A task is taken, and the worker cleared, under the lock that add holds.
        while (true) {
            synchronized (this.queue) {
                if (this.queue.tasks.isEmpty()) {
                    this.queue.worker = null;
                    return;
                }
                runnable = this.queue.tasks.pollFirst();
            }
            // An exception from a task is swallowed so the tasks after it still run.
            try {
                if (runnable != null) {
                    runnable.run();
                }
            } catch (Exception e) {
            }
        }
    }
}
