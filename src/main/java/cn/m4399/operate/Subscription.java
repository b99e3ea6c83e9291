/*
 * Describes one event-bus subscription, with its listener, delivery mode, id, priority and flags,
 * and orders subscriptions by priority.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import app.threading.DispatchMode;

public class Subscription implements Comparable<Subscription> {
    StatusListener subscriber;
    DispatchMode threadMode;
    int id;
    int priority;
    boolean sticky;
    boolean active;

    @NonNull
    @Override
    public String toString() {
        String desc = "Subscription{" + "subscriber=" + subscriber + ", id=" + id;
        if (priority > -1) {
            desc = desc + ", priority=" + priority;
        }
        if (sticky) {
            desc = desc + ", snap=" + sticky;
        }
        desc = desc + ", active=" + active;
        desc = desc + ", threadMode=" + threadMode + '}';
        return desc;
    }

    /**
     * Negating Integer.compare sorts descending: priorities 5 and 1 give compare(5, 1) = 1,
     * negated to -1, so 5 sorts first.
     */
    @Override
    public int compareTo(Subscription o) {
        // Higher priority comes first.
        return -Integer.compare(priority, o.priority);
    }
}
