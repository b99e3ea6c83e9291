/*
 * Runs SafeTask jobs on a shared pool. Both a failed submission and an exception thrown by the
 * task go to the task's own handler.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    /**
     * With no core threads and a SynchronousQueue, nothing waits in a queue. Each task goes to an
     * idle thread or a new one, up to 30 at once, and idle threads end after 60 seconds. A 31st
     * concurrent task is rejected.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(0, 30, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());

    public static void execute(SafeTask task) {
        try {
            executor.execute(task);
        } catch (Exception e) {
            // A rejection is handed to the task's handler on the caller's thread.
            task.uncaughtHandler.uncaughtException(Thread.currentThread(), e);
        }
    }

    public abstract static class SafeTask implements Runnable {

        private final Thread.UncaughtExceptionHandler uncaughtHandler;

        protected SafeTask() {
            uncaughtHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                }
            };
        }

        /**
         * Adds the error to the session's error list, then reports it under code 200025.
         */
        protected SafeTask(final Context context, final RequestConfig state) {
            uncaughtHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // collect uncaught error
                    state.getSession().errors.add(e);
                    // report uncaught error
                    ErrorReporter.get(context).report("200025", "\u53d1\u751f\u672a\u77e5\u9519\u8bef", state, null);
                }
            };
        }

        @Override
        public void run() {
            // The handler is set for this task only and cleared after a normal finish, so a pooled
            // thread does not carry it into the next task. If runTask throws, the clear is skipped
            // and the exception reaches this handler as the thread dies.
            Thread.currentThread().setUncaughtExceptionHandler(uncaughtHandler);
            runTask();
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }

        protected abstract void runTask();
    }
}
