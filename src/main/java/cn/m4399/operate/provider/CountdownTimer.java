package cn.m4399.operate.provider;

/**
 * {@link OnlineTimer} under the names its countdown callers use.
 */
public class CountdownTimer extends OnlineTimer {

    public CountdownTimer(long periodSec) {
        super(periodSec);
    }

    public void addListener(TimerListener listener) {
        addTask(listener);
    }

    public void remove(TimerListener listener) {
        removeTask(listener);
    }

    /**
     * A task whose limit is its duration in seconds.
     */
    public abstract static class TimerListener extends Task {
        protected final int duration;

        public TimerListener(int duration) {
            super(duration);
            this.duration = duration;
        }
    }
}
