/*
 * Runs doInBackground on a pool thread and delivers progress, result and cancellation back to the
 * main thread, with a priority number that orders the task in the pool queue. Each task owns one
 * WorkerCallable and one ResultFuture: an execute method copies params and priority into them,
 * calls onPreExecute on the caller's thread and hands the future to an executor or scheduler. When
 * the future completes, ResultFuture.done posts a message to the task's main-looper handler, which
 * calls onPostExecute or onCancelled there. A task may be started once; status moves from PENDING
 * to RUNNING on start and to FINISHED after onPostExecute.
 */
package com.norvonix.partner.framework.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *     block需要利用future，全部交给future即可
 * 1、所有方法由future完成，SchedulingExecutor提供了所有接口方法
 * 2、不需要在SchedulingExecutor中暴露task实现细节，但是可以完成这些
 *
 */
public abstract class ExtendedAsyncTask<Params,Progress,Result>{
    public enum TaskStatus{
        /**
         * 任务未开始执行。
         */
        PENDING,

        /**
         * 任务已开始执行。
         */
        RUNNING,

        /**
         * 任务完成执行。
         */
        FINISHED,
    }

    /**
     * Wraps doInBackground; execute fills in its params and priority just before submission.
     */
    private final WorkerCallable<Params,Result> worker;
    private final PrioritizedFuture future;
    /**
     * Serves as both queue order and Android thread priority: a smaller number is taken from the
     * queue earlier, and the worker applies its copy of the same number to its thread.
     */
    private int priority;
    Params[] params;
    /**
     * Volatile so a change made on the starting thread or, by finish, on the main thread is seen
     * by every other thread reading it.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    static final String TAG = "ExtendedAsyncTask";

    /**
     * ResultFuture.done sends the result and cancelled codes.
     */
    static final int MESSAGE_RESULT = 0x01;
    private static final int MESSAGE_PROGRESS = 0x02;
    static final int MESSAGE_CANCELLED = 0x03;

    /**
     * Bound to the main looper, so progress, result and cancel callbacks run on the main thread
     * whichever thread built the task.
     */
    Handler handler ;

    public ExtendedAsyncTask(){

        // Starting value when setPriority is never called: 10 sorts after a NORM task's 5.
        if(ThreadUtils.isPriorityEnabled()){
            priority = 10;
        }else{
            priority = 5;
        }

        this.handler = new Handler(Looper.getMainLooper()){ // 利用Looper.getMainLooper初始化handler对象
            @Override
            public void handleMessage(Message msg) {
                // Each message carries a TaskMessage; the result message holds exactly one
                // element, the value ResultFuture read from the future.
                TaskMessage message = (TaskMessage) msg.obj;
                switch (msg.what) {
                    case MESSAGE_RESULT:
                        // There is only one result
                        // pass the result to the finish()
                        message.task.finish(message.data[0]);
                        // Drops the message's reference to the task and result once onPostExecute
                        // has run.
                        msg.obj = null;
                        break;
                    case MESSAGE_PROGRESS:
                        message.task.onProgressUpdate(message.data);
                        break;
                    case MESSAGE_CANCELLED:
                        message.task.onCancelled();
                        break;
                    default:
                        break;
                }
            }
        };

        // The worker reads its own params and priority, which execute copies from the task before
        // submitting it.
        this.worker = new WorkerCallable<Params, Result>(){
            @Override
            public Result call() throws Exception {
                // 设置当前线程的优先级
                ThreadUtils.setThreadPriority(priority);
                return doInBackground(params);
            }
        };

        // 子类可以重写done方法
        this.future = new ResultFuture<Params,Progress,Result>(this,worker);
    }


    /**
     * Posts the values to the main handler, so onProgressUpdate runs there later, in the order
     * posted, not on the worker thread that called this.
     */
    protected void publishProgress(Progress... values){
        handler.obtainMessage(MESSAGE_PROGRESS, new TaskMessage<Progress>(this, values))
                .sendToTarget();
    }

    /**
     * Maps the enum onto the queue number, MIN to 10, NORM to 5, MAX to 1, so a MAX task queued
     * among NORM tasks is taken first; null counts as NORM.
     */
    public void setPriority(TaskConfig.Priority p) {
        if(p == null){
            p = TaskConfig.Priority.NORM_PRIORITY;
        }
        int tmp = this.priority;
        switch (p){
            case MIN_PRIORITY:
                tmp = 10;
                break;
            case NORM_PRIORITY:
                tmp = 5;
                break;
            case MAX_PRIORITY:
                tmp = 1;
                break;
        }
        // This takes effect only if called before execute, which hands it to the future the queue
        // orders.
        this.priority = tmp;
    }

    private Params[] getParams(){
        return this.params;
    }

    /**
     * Read by execute, which copies the array reference into the worker; setting it after execute
     * does not change the run.
     */
    public void setParams(Params[] params) {
        this.params = params;
    }

    private int getPriority(){
        return priority;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    protected void onPreExecute() {
    }

    /**
     * Runs on a pool thread with the worker's priority already applied; its return value becomes
     * the future's result.
     */
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    /**
     * Reached only through the result message on the main thread; status becomes FINISHED after
     * onPostExecute returns, so the hook still sees RUNNING.
     */
    private void finish(Result result) {
        onPostExecute(result);
        status = TaskStatus.FINISHED;
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    /**
     * If the future is cancelled, ResultFuture.done posts the cancel message, so onCancelled runs
     * on the main thread and onPostExecute is not called.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Blocks the calling thread until the run ends; throws CancellationException after a cancel
     * and ExecutionException if doInBackground threw.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result getWithTimeout(long timeout, TimeUnit unit)  throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout,unit);
    }

    /**
     * Precondition: status is PENDING; any later start throws IllegalStateException, whether the
     * first run is still going or finished.
     */
    public final ExtendedAsyncTask<Params, Progress, Result> execute(Executor executor)  {
        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        // RUNNING is set before onPreExecute, which runs on the calling thread before any pool
        // thread can see the task.
        status = TaskStatus.RUNNING;
        onPreExecute();
        worker.params = getParams();
        // Priority must be on the future before submission, because PriorityBlockingQueue places
        // an entry when it is inserted and does not reorder it later; the worker's copy is the one
        // call applies to the thread.
        future.priority = worker.priority = getPriority();

        executor.execute(future);
        return this;
    }

    /**
     * Same start sequence as execute, but the future enters the pool only after the delay passes
     * on the executor's schedule thread, while onPreExecute runs now.
     */
    public final ExtendedAsyncTask<Params, Progress, Result> executeDelayed(long delay,TimeUnit unit,SchedulingExecutor executor){

        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        worker.params = getParams();
        future.priority = worker.priority = getPriority();
        executor.executeDelayed(future,delay,unit);
        return this;
    }

    /**
     * Hands the future with its delay to the given scheduler instead of to a pool.
     */
    public final ExtendedAsyncTask<Params,Progress,Result> executeWithScheduler(long delay, TimeUnit unit, TaskScheduler scheduler){
        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        worker.params = getParams();
        future.priority = worker.priority = getPriority();
        scheduler.schedule(future,delay,unit);
        return this;
    }

    /**
     * The future runs and resets on each period, so doInBackground runs every time; a periodic run
     * posts no result, so onPostExecute is not called (publishProgress still reaches the main thread).
     */
    public final ExtendedAsyncTask<Params, Progress, Result> executeRepeatedly(long initialDelay,long period,TimeUnit unit,SchedulingExecutor executor){

        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        worker.params = getParams();
        future.priority = worker.priority = getPriority();
        // Set before submission so the very first run already uses runAndReset.
        future.repeated = true;
        executor.executeRepeatedly(future,initialDelay,period,unit);
        return this;
    }


    // main thread
    static class TaskMessage<Data> {
        final ExtendedAsyncTask task;
        final  Data[] data;

        /**
         * Data is varargs, so a single result becomes a one-element array, while a cancel message
         * passes a null array.
         */
        TaskMessage(ExtendedAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }


    /**
     * The private constructor limits subclasses to code nested in ExtendedAsyncTask.
     */
    static abstract class WorkerCallable<Params, Result> implements Callable<Result>{
        Params[] params;
        int priority = 10;

        private WorkerCallable(){
        }
    }

    /**
     * 该Future提供了对ExtendedAsyncTask线程的priority的控制能力
     * 使得当Future被提交至优先队列时，可以按照优先级调度
     * 提供了对PrioritizedFuture的比较方法
     */
    public abstract class PrioritizedFuture extends FutureTask<Result> implements Comparable<Object>{
        /**
         * This starts at the worker's 10 and is set by execute to the task's priority, which the
         * queue orders by.
         */
        int priority;
        /**
         * Set by executeRepeatedly, so each run resets the future for the next period.
         */
        boolean repeated;
        /**
         * Copies the worker's priority, still its default at construction; execute later
         * overwrites both.
         */
        public PrioritizedFuture(WorkerCallable callable){
            super(callable);
            this.priority = callable.priority;
        }

        @Override
        public void run() {
            // runAndReset leaves the future ready to run again and stores no result; if a run
            // throws, the exception is kept and later runs do nothing.
            if (repeated) runAndReset(); else super.run();
        }

    }
}
