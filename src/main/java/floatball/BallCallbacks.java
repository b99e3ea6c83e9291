package floatball;

import android.app.Activity;

/**
 * What the float ball's owner hands to FloatBallController.
 */
public class BallCallbacks {

    /**
     * The activity the ball shows on, its icon style (0 to 3) and the edge it starts at (the
     * index of OperateConfig.PopWinPosition: left, bottom, right, top).
     */
    public static class Config {
        public Activity activity;
        public int style;
        public int edge;
    }

    /**
     * Told when the ball is tapped.
     */
    public interface Listener {
        void onClick();
    }

    /**
     * The panel's content state. The tree names no values.
     */
    public enum State {
    }

    /**
     * The panel's side of the ball. The tree names no values.
     */
    public enum Position {
    }
}
