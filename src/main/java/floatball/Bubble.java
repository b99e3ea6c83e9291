package floatball;

/**
 * A bubble beside the float ball. The float ball keeps which kinds are shown.
 */
public class Bubble {

    public enum Type {
        /** The face-verification prompt. */
        FV
    }
}
