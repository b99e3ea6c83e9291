package app.threading;

/**
 * The sub-thread dispatch mode.
 */
public enum DispatchMode {
    /**
     * Declaration order fixes each constant's ordinal(), so reordering the constants changes their
     * ordinal values.
     */
    POSTING,
    MAIN,
    MAIN_ORDERED,
    BACKGROUND,
    ASYNC
}
