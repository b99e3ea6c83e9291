/*
 * Defines a bus event whose integer kind selects the event, with helpers that build a new event or
 * an EventTag keyed by this class and that kind.
 */
package cn.m4399.operate.main;

import androidx.annotation.Keep;

import cn.m4399.operate.BusEvent;
import cn.m4399.operate.EventTag;

@Keep
public class PublicEvent extends BusEvent {
    public final static int E_CLICK_REPORT = 1;

    public PublicEvent(int kind) {
        super(kind);
    }

    public static PublicEvent obtain(int kind) {
        return new PublicEvent(kind);
    }

    public static EventTag tag(int kind) {
        return new EventTag(PublicEvent.class, kind);
    }
}
