/*
 * Runs tasks on the main thread, once, after a delay, a set number of times, or indefinitely,
 * through one handler that cancelAll can clear.
 */
package cn.m4399.operate.anti;

import android.os.Handler;
import android.os.Looper;

final class DelayedTaskRunner {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 每隔 delayMillis 执行一次任务, 共执行 repeat 次
     *
     * @param runnable    任务
     * @param delayMillis 间隔时长（毫秒）；若 <= 0，则立即执行一次
     * @param repeat      执行次数；若 <= 0，则不执行
     */
    void postRepeated(final Runnable runnable, final long delayMillis, final int repeat) {
        if (repeat <= 0) return;
        // A non-positive delay runs the task once, however large repeat is.
        if (delayMillis <= 0) {
            mainHandler.post(runnable);
            return;
        }
        // Each run schedules the next one with the count reduced by one. For example, repeat 3
        // with a 1000 ms delay runs at about 1, 2 and 3 s.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                postRepeated(runnable, delayMillis, repeat - 1);
            }
        }, delayMillis);
    }

    void cancelAll() {
        try {
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Removes only this exact runnable. It does not remove the wrappers that postRepeated
     * schedules.
     */
    void remove(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    void postRepeatedForever(Runnable runnable, final long delayMillis) {
        postRepeated(runnable, delayMillis, Integer.MAX_VALUE);
    }
}
