package floatball;

import android.app.Activity;
import android.view.View;

/**
 * The panel beside the ball: it follows the ball's position and hides while the ball is
 * dragged. The tree holds none of its content, so it keeps only its place and visibility.
 */
class Toolbox {
    private int x;
    private int y;
    private int visibility = View.GONE;
    private BallCallbacks.State state;
    private BallCallbacks.Position position;

    Toolbox(Activity activity) {
    }

    /**
     * Places the panel beside a ball at (ballX, ballY) of the given size.
     */
    void updatePosition(int ballX, int ballY, int ballSize) {
        x = ballX + ballSize;
        y = ballY;
    }

    void moveTo(int dx, int dy) {
        x += dx;
        y += dy;
    }

    void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    void hide() {
        visibility = View.GONE;
    }

    void hideHint() {
        hide();
    }

    void update(BallCallbacks.State state, BallCallbacks.Position position) {
        this.state = state;
        this.position = position;
    }
}
