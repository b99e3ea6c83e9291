package cn.m4399.operate;

/**
 * Names one kind of event: its class and kind, giving the id the bus files it under.
 */
public class EventTag {
    public final int id;
    public boolean sticky;

    public EventTag(Class<?> eventClass, int kind) {
        id = ClassIdRegistry.getClassId(eventClass) + kind;
    }
}
