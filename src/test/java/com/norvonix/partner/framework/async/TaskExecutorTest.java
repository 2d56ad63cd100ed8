/*
 * Exercises the shared TaskExecutor singleton and its pools under Robolectric. Plain runnables and
 * ExtendedAsyncTask instances both go through execute; the tests check which thread runs
 * doInBackground and the callbacks, that a finished task cannot run again, that delayed work waits
 * for the looper clock, that cancelAll and cancel stop queued and running tasks, that queued work
 * runs by priority, and that repeated work stops while a pool is paused. Two tests lower the
 * static ExecutorFactory.LOW_IO_MAX_THREADS to one so later work has to queue, and set it back to
 * 10 in finally so later tests see the usual value.
 */
package com.norvonix.partner.framework.async;

import android.os.Looper;

import com.norvonix.partner.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Background work through TaskExecutor.getInstance(), as the share and QR screens hand it in. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    /**
     * Waits at most five seconds and ignores whether the latch opened; on interrupt it restores
     * the thread's interrupt flag and returns, which is how the running task in the cancel test
     * leaves early.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void runnableRunsOffTheMainThreadAndTaskResultComesBackOnIt() throws Exception {
        final AtomicReference<Thread> runner = new AtomicReference<>();
        final CountDownLatch ran = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(() -> {
            runner.set(Thread.currentThread());
            ran.countDown();
        });
        // The latch shows the runnable ran within five seconds, and the thread it recorded must
        // not be the main looper's thread.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), runner.get());

        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<String> result = new AtomicReference<>();
        final AtomicReference<Integer> progress = new AtomicReference<>();
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<Thread> resultThread = new AtomicReference<>();
        // doInBackground runs on a worker and publishes 50, while progress and result are expected
        // on the main thread; with the param "poster" the result is "poster saved".
        ExtendedAsyncTask<String, Integer, String> task = new ExtendedAsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                worker.set(Thread.currentThread());
                publishProgress(50);
                return params[0] + " saved";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.set(values[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                resultThread.set(Thread.currentThread());
                result.set(s);
                done.set(true);
            }
        };
        // Params are set on the task before execute, since this execute call takes only the task.
        task.setParams(new String[]{"poster"});
        TaskExecutor.getInstance().execute(task);
        // Running the main looper lets the posted progress and result callbacks be delivered.
        TestSupport.idleUntil(done::get);
        assertEquals("poster saved", result.get());
        assertEquals(Integer.valueOf(50), progress.get());
        assertSame(Looper.getMainLooper().getThread(), resultThread.get());
        // The worker that ran doInBackground must differ from the main thread that got the result.
        assertNotSame(resultThread.get(), worker.get());
        assertEquals(ExtendedAsyncTask.TaskStatus.FINISHED, task.getStatus());
        // A task in FINISHED state executed again must throw IllegalStateException.
        try {
            TaskExecutor.getInstance().execute(task);
            fail("a task runs only once");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void delayedRunnableWaitsForItsDelay() throws Exception {
        final AtomicBoolean ran = new AtomicBoolean();
        // Schedules on the HIGH_IO pool to run after 500 ms.
        TaskExecutor.getInstance().executeDelayed(() -> ran.set(true), 500, TimeUnit.MILLISECONDS,
                TaskConfig.PoolType.HIGH_IO, null);
        // 400 ms of looper time plus 200 ms of real sleep is not enough, so the delay follows the
        // looper clock, not wall time; 100 ms more reaches 500 ms, after which the work must run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Thread.sleep(200);
        assertFalse(ran.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.idleUntil(ran::get);
    }

    @Test
    public void cancelStopsARunningTaskAndCancelAllTheWaitingOnes() throws Exception {
        ExecutorFactory.LOW_IO_MAX_THREADS = 1; // one worker, so later tasks wait in the queue
        try {
            final CountDownLatch started = new CountDownLatch(1);
            final AtomicBoolean runningCancelled = new AtomicBoolean();
            final AtomicBoolean waitingCancelled = new AtomicBoolean();
            final AtomicBoolean posted = new AtomicBoolean();
            final AtomicBoolean waitingRan = new AtomicBoolean();
            // Blocks on a latch nobody counts down, so it only ends early when its thread is
            // interrupted; after cancel, onCancelled must fire and onPostExecute must not.
            ExtendedAsyncTask<Void, Void, String> running = new ExtendedAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    started.countDown();
                    await(new CountDownLatch(1)); // until interrupted
                    return "late";
                }

                @Override
                protected void onPostExecute(String s) {
                    posted.set(true);
                }

                @Override
                protected void onCancelled() {
                    runningCancelled.set(true);
                }
            };
            ExtendedAsyncTask<Void, Void, String> waiting = new ExtendedAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    waitingRan.set(true);
                    return null;
                }

                @Override
                protected void onCancelled() {
                    waitingCancelled.set(true);
                }
            };
            TaskExecutor executor = TaskExecutor.getInstance();
            // Both go to LOW_IO with the same tag, so the single worker takes running and waiting
            // stays queued.
            executor.execute(running, TaskConfig.PoolType.LOW_IO, "cancel");
            executor.execute(waiting, TaskConfig.PoolType.LOW_IO, "cancel");
            assertTrue(started.await(5, TimeUnit.SECONDS));

            // cancelAll on the tag must report true and cancel the queued task, whose onCancelled
            // fires without doInBackground ever running; cancelling running afterwards must still
            // return true.
            assertTrue(executor.cancelAll(TaskConfig.PoolType.LOW_IO, "cancel"));
            TestSupport.idleUntil(waitingCancelled::get);
            assertTrue(running.cancel(true));
            TestSupport.idleUntil(runningCancelled::get);
            assertTrue(running.isCancelled());
            assertFalse(posted.get());
            assertFalse(waitingRan.get());
        } finally {
            ExecutorFactory.LOW_IO_MAX_THREADS = 10;
        }
    }

    @Test
    public void waitingWorkRunsHighestPriorityFirst() throws Exception {
        ExecutorFactory.LOW_IO_MAX_THREADS = 1;
        try {
            final CountDownLatch release = new CountDownLatch(1);
            final CountDownLatch finished = new CountDownLatch(3);
            final List<String> order = Collections.synchronizedList(new ArrayList<String>());
            TaskExecutor executor = TaskExecutor.getInstance();
            executor.execute(() -> await(release), TaskConfig.PoolType.LOW_IO, "priority");
            for (final TaskConfig.Priority p : new TaskConfig.Priority[]{TaskConfig.Priority.MIN_PRIORITY,
                    TaskConfig.Priority.NORM_PRIORITY, TaskConfig.Priority.MAX_PRIORITY}) {
                final Runnable work = () -> {
                    order.add(p.name());
                    finished.countDown();
                };
                // NORM is wrapped as a PriorityRunnable while MIN and MAX are tasks, so the two
                // kinds are ordered together.
                if (p == TaskConfig.Priority.NORM_PRIORITY) {
                    executor.execute(new PriorityRunnable(work, p), TaskConfig.PoolType.LOW_IO, "priority");
                    continue;
                }
                ExtendedAsyncTask<Void, Void, Void> task = new ExtendedAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        work.run();
                        return null;
                    }
                };
                task.setPriority(p); // tasks and runnables share the queue
                executor.execute(task, TaskConfig.PoolType.LOW_IO, "priority");
            }
            // Releasing the blocker frees the worker, which then drains the queue in priority
            // order.
            release.countDown();
            assertTrue(finished.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("MAX_PRIORITY", "NORM_PRIORITY", "MIN_PRIORITY"), order);
        } finally {
            ExecutorFactory.LOW_IO_MAX_THREADS = 10;
        }
    }

    @Test
    public void repeatedWorkAndTasksRunEachPeriodAndAPausedPoolHoldsItBack() throws Exception {
        // A pool made by ExecutorFactory for LOW_IO, used directly instead of through TaskExecutor
        // and shut down at the end.
        SchedulingExecutor pool = ExecutorFactory.getInstance().createExecutor(TaskConfig.PoolType.LOW_IO);
        final AtomicInteger runs = new AtomicInteger();
        // A PriorityRunnable and a task both repeat every 100 ms from no delay; the wait needs at
        // least three runs of each.
        pool.executeRepeatedly(new PriorityRunnable(runs::incrementAndGet), 0, 100, TimeUnit.MILLISECONDS);
        final AtomicInteger taskRuns = new AtomicInteger();
        new ExtendedAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                taskRuns.incrementAndGet();
                return null;
            }
        }.executeRepeatedly(0, 100, TimeUnit.MILLISECONDS, pool);
        TestSupport.playUntil(() -> runs.get() >= 3 && taskRuns.get() >= 3);

        // After pausing, a 100 ms sleep lets a run already under way end before the count is
        // taken; twenty rounds of 50 ms looper time and 10 ms sleep must then add no run.
        pool.pause();
        Thread.sleep(100);
        int held = runs.get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(held, runs.get());
        // After resume at least two more runs must follow before the pool is shut down.
        pool.resume();
        TestSupport.playUntil(() -> runs.get() >= held + 2);
        pool.shutdown();
    }
}
