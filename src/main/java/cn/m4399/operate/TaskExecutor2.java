/*
 * Runs jobs on a fixed-size thread pool, and each job gets the listener to report its result to.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Task executor to run tasks in the threads pool with fixed size.
 */
public class TaskExecutor2 {
    private final ExecutorService executor;

    public TaskExecutor2(int threadsCount) {
        // newFixedThreadPool throws IllegalArgumentException when threadsCount is zero or less.
        executor = Executors.newFixedThreadPool(threadsCount);
    }

    public <T> void execute(final @NonNull Job<T> task,
            final @NonNull TaskListener<T> callback) {
        // After shutdown a job is dropped without notice, and its listener is never called.
        if (executor.isShutdown()) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                task.run(callback);
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
