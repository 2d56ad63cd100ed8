/*
 * Checks SerialQueue in one scenario. Three tasks are added while the first is held at a latch.
 * The test then asserts that they ran in the order 1, 2, 3 on one thread other than the test
 * thread, even though task 2 throws. After waiting for the worker field to become null, it adds
 * one more task and checks that it runs on a different thread.
 */
package com.alipay.apmobilesecuritysdk.g;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The serial queue: one worker at a time runs the queued tasks in order. */
@RunWith(RobolectricTestRunner.class)
public class SerialQueueTest {

    @Test
    public void queuedTasksRunInOrderOnOneWorkerPastAThrowingOneAndANewWorkerStartsOnceDrained() throws Exception {
        // The gate keeps task 1 blocked, so tasks 2 and 3 are queued before any task finishes and
        // the order check means something.
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(3);
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            SerialQueue.getInstance().add(() -> {
                try {
                    gate.await(5, TimeUnit.SECONDS); // holds the first task while the others queue
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                order.add(n);
                threads.add(Thread.currentThread());
                // The count goes down before task 2 throws, so done still reaches zero when the
                // third task runs.
                done.countDown();
                if (n == 2) {
                    throw new IllegalStateException("task 2 fails");
                }
            });
        }
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3), order);
        // One distinct thread across all three tasks shows that a single worker ran them.
        assertEquals(1, threads.stream().distinct().count());
        assertNotSame(Thread.currentThread(), threads.get(0));

        long end = System.currentTimeMillis() + 5000;
        // The test polls the package-visible worker field for up to 5 s; null means the drained
        // worker has ended.
        while (SerialQueue.getInstance().worker != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        final CountDownLatch later = new CountDownLatch(1);
        final List<Thread> laterThread = new ArrayList<Thread>();
        SerialQueue.getInstance().add(() -> {
            laterThread.add(Thread.currentThread());
            later.countDown();
        });
        assertTrue(later.await(5, TimeUnit.SECONDS));
        // A thread other than the first worker shows a new worker was started for the new task.
        assertNotSame(threads.get(0), laterThread.get(0));
    }
}
