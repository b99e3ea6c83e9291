package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks every period seconds on the main thread, from start until stop, and tells each task how
 * long it has run.
 */
public class OnlineTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<>();
    private final long periodSec;
    private long startedAt;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long onlineSec = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            for (Task task : new ArrayList<>(tasks)) {
                task.onTick(running, Math.max(0, task.limitSec - onlineSec), onlineSec, periodSec);
            }
            if (running) {
                handler.postDelayed(this, periodSec * 1000);
            }
        }
    };

    public OnlineTimer(long periodSec) {
        this.periodSec = periodSec;
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    public void removeTask(Task task) {
        tasks.remove(task);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, periodSec * 1000);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Work done on each tick until its limit.
     */
    public abstract static class Task {
        protected final long limitSec;

        public Task(long limitSec) {
            this.limitSec = limitSec;
        }

        /**
         * @param online    whether the timer still runs
         * @param expireSec seconds left until the limit
         * @param onlineSec seconds since start
         * @param spanSec   seconds between ticks
         */
        public abstract void onTick(boolean online, long expireSec, long onlineSec, long spanSec);
    }
}
