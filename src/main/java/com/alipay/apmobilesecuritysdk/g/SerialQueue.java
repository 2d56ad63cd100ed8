package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

public final class SerialQueue {
    private static SerialQueue instance = new SerialQueue();
    Thread worker = null;
    LinkedList<Runnable> tasks = new LinkedList<Runnable>();

    public static SerialQueue getInstance() {
        return instance;
    }

    // Queues the task and starts a worker thread if none is running
    public final synchronized void add(Runnable runnable) {
        this.tasks.add(runnable);
        // Only one worker runs at a time; later tasks join its queue.
        if (this.worker == null) {
            this.worker = new Thread(new SerialQueueWorker(this));
            this.worker.start();
        }
    }
}
