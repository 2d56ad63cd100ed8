package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

public final class b_2 {
    private static b_2 a = new b_2();
    Thread b = null;
    LinkedList<Runnable> c = new LinkedList<Runnable>();

    public static b_2 a() {
        return a;
    }

    // Queues the task and starts a worker thread if none is running
    public final synchronized void a(Runnable runnable) {
        this.c.add(runnable);
        // Only one worker runs at a time; later tasks join its queue.
        if (this.b == null) {
            this.b = new Thread(new c(this));
            this.b.start();
        }
    }
}
