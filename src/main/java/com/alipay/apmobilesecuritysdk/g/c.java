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
        } catch (Exception e) {
        }
        // A task is taken, and the worker cleared, under the lock that add holds.
        while (true) {
            synchronized (this.a) {
                if (this.a.c.isEmpty()) {
                    // Clearing the thread lets the next queued task start a new worker.
                    this.a.b = null;
                    return;
                }
                runnable = (Runnable) this.a.c.pollFirst();
            }
            try {
                if (runnable != null) {
                    runnable.run();
                }
            } catch (Exception e) {
            }
        }
    }
}
