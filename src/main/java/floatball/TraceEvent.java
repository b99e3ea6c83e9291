package floatball;

/**
 * The float ball's places that tell the coupon holder what the user chose.
 */
public class TraceEvent {

    public enum Scene {
        /** The hide dialog shown after the ball was dropped on the close area. */
        ASSIST_HIDE_DIALOG,
        /** The user center's "hide at game start" setting. */
        CENTER_SET_HIDE
    }
}
