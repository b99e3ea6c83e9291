/*
 * Process-wide queue of statistics marks. add appends under the instance lock; flush takes a copy
 * and clears the list under the same lock, then reports outside it, so marks added during
 * reporting wait for the next flush.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics marks waiting to be sent; flush sends each once through StatisticsReporter.
 */
public class AppEvents {
    private static final AppEvents INSTANCE = new AppEvents();
    private final List<String> pending = new ArrayList<>();

    public static AppEvents getInstance() {
        return INSTANCE;
    }

    synchronized void add(String mark) {
        pending.add(mark);
    }

    public void flush() {
        final List<String> marks;
        synchronized (this) {
            // Copying before clearing means each mark is reported by at most one flush.
            marks = new ArrayList<>(pending);
            pending.clear();
        }
        for (String mark : marks) {
            StatisticsReporter.report(mark);
        }
    }
}
