package com.alipay.apmobilesecuritysdk.g;

final class c implements Runnable {
    final b_2 a;

    c(b_2 queue) {
        this.a = queue;
    }

    @Override
    public final void run() {
        Runnable runnable;
        try {
            android.os.Process.setThreadPriority(0);
            // The queue is read without the lock that guards add, and the worker stops once it is
            // empty.
            while (!this.a.c.isEmpty()) {
                runnable = (Runnable) this.a.c.pollFirst();
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception e) {
        } finally {
            // Clearing the thread lets the next queued task start a new worker.
            this.a.b = null;
        }
    }
}
