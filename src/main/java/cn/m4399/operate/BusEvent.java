package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * An event of the {@link EventBus}: its kind within its class, the tag naming both, and the id the
 * bus indexes subscriptions by (the class's id from {@link ClassIdRegistry} plus the kind).
 */
public class BusEvent {
    public final EventTag tag;
    public final int id;

    public BusEvent(int kind) {
        tag = new EventTag(getClass(), kind);
        id = tag.id;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", sticky=" + tag.sticky + '}';
    }
}
