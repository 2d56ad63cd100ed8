/*
 * Connects a task's future to its main-thread callbacks: when the future finishes, done reads the
 * outcome and posts a result or cancel message to the owning task's handler. It also orders itself
 * against other futures and PriorityRunnables by priority number in the executors' priority queue.
 */
package com.norvonix.partner.framework.async;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

class ResultFuture<Params,Progress,Result> extends ExtendedAsyncTask<Params,Progress,Result>.PrioritizedFuture {

    /**
     * The task whose handler receives the messages.
     */
    final ExtendedAsyncTask owner;

    ResultFuture(ExtendedAsyncTask<Params,Progress,Result> owner, ExtendedAsyncTask.WorkerCallable callable) {
        // PrioritizedFuture is an inner class of ExtendedAsyncTask, so the owner is passed as the
        // enclosing instance.
        owner.super(callable);
        this.owner = owner;
    }

    /**
     * FutureTask calls done once the future is complete, on the thread that completed or cancelled
     * it, so get returns at once.
     */
    @Override
    protected void done() {
        Result result = null;
        try {
            result = get();
        } catch (InterruptedException e) {
            // An interrupt leaves result null, and that null is still posted as the result.
            Log.w(ExtendedAsyncTask.TAG, e);
        } catch (ExecutionException e) {
            // A failure in doInBackground is rethrown on the thread running done, wrapping the
            // original cause; no message is posted, so neither onPostExecute nor onCancelled runs.
            throw new RuntimeException("An error occured while executing "
                    + "doInBackground()", e.getCause());

        }catch (CancellationException e){

            // Cancellation posts a null data array; the handler calls onCancelled and never reads
            // the data.
            owner.handler.obtainMessage(ExtendedAsyncTask.MESSAGE_CANCELLED,
                    new ExtendedAsyncTask.TaskMessage(owner, (Result[]) null)).sendToTarget();
            return;

        }catch (Throwable t){
            throw new RuntimeException("An error occured while executing "
                    + "doInBackground()", t);

        }

        // Varargs wraps the result in a one-element array, read back as data[0].
        owner.handler.obtainMessage(ExtendedAsyncTask.MESSAGE_RESULT,
                new ExtendedAsyncTask.TaskMessage(owner, result))
                .sendToTarget();

    }


    // 优先级数值越小越先执行
    @Override
    public int compareTo(Object o) {
        if (o instanceof ExtendedAsyncTask.PrioritizedFuture) {
            int my = this.priority;
            int their = ((ExtendedAsyncTask.PrioritizedFuture)o).priority;
            return my < their ? -1: (my > their ? 1 : 0);
        }else if(o instanceof PriorityRunnable){

            int my = this.priority;
            int their = ((PriorityRunnable)o).priority;

            return my < their ? -1: (my > their ? 1 : 0);
        }

        return 0;
    }
}
