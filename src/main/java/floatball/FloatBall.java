/*
 * Shows the float ball as its own window on the activity's window manager, placed by the x and y
 * of its layout params. prepare sets the first position from the configured edge, and show adds
 * the window or lays it out again. Touches become a click or a drag that is reported to the
 * Listener, and a dropped drag snaps to the nearer side edge. Each show or touch restarts an idle
 * timer that, unless the ball is hidden, dims the ball and switches it to its alternate icon.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.m4399.operate.provider.DeviceManager;

/**
 * The ball's window on the activity: it starts at the configured edge, follows a drag, snaps to
 * the nearer side when dropped, and fades to its half-hidden icon after a while untouched.
 */
@SuppressLint("ViewConstructor")
public class FloatBall extends FrameLayout {
    /**
     * Milliseconds without a touch or show before fadeOut runs.
     */
    private static final long IDLE_DELAY = 3000;

    /**
     * What else occupies the ball's place while it is shown; the ball keeps out of sight meanwhile.
     */
    public enum Mode {
        /** The screen-record widget. */
        RECORD,
        /** An anti-addiction or real-name window. */
        ANTI
    }

    interface Listener {
        void refreshPosition();

        void onBallClicked();

        void onBallDragStart(int x, int y);

        void onBallDragEnd();

        void onBallMove(int dx, int dy);

        void trackDuration(boolean start, boolean paused);

        void onAssistClosed(Context context, boolean draggedFull);

        void onIdle();
    }

    private final BallView ball;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private Listener listener;
    private boolean attached;
    private boolean positioned;
    private boolean draggable = true;
    private boolean dragging;
    private boolean hidden;
    private float lastX;
    private float lastY;

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            // Half alpha (128 of 255) plus the alternate icon; fadeIn undoes both.
            ball.setAlphaValue(128);
            ball.setAlternateIcon(true);
            if (listener != null) listener.onIdle();
        }
    };

    FloatBall(Context context, BallView.BallStyle style) {
        super(context);
        ball = new BallView(context, style);
        addView(ball);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = WindowUtils.createParams(context);
        // Pixels a finger may move before a press counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    int getBallSize() {
        return ball.getSize();
    }

    int getBallX() {
        return params.x;
    }

    int getBallY() {
        return params.y;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setBallVisible(boolean visible) {
        ball.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * A hidden ball does not fade; it is out of sight already.
     */
    void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden) handler.removeCallbacks(fadeOut);
    }

    boolean isBallAttached() {
        return attached;
    }

    /**
     * Places the ball at its configured edge the first time: left, bottom, right or top (gravity
     * 0 to 3), a third of the way along that side.
     */
    void prepare() {
        // positioned is set first, so later calls keep any position the ball was dragged to. For a
        // 1080x1920 screen and a 150-pixel ball, gravity 2 gives (930, 640) and gravity 1 gives
        // (360, 1770). Any other gravity leaves the position untouched.
        if (positioned) return;
        positioned = true;
        Pair<Integer, Integer> screen = ScreenUtils.getScreenSize(getContext());
        int size = getBallSize();
        int gravity = ball.controller.geometry.gravity;
        if (gravity == 0 || gravity == 2) {
            params.x = gravity == 0 ? 0 : screen.first - size;
            params.y = screen.second / 3;
        } else if (gravity == 1 || gravity == 3) {
            params.x = screen.first / 3;
            params.y = gravity == 3 ? 0 : screen.second - size;
        }
    }

    void show() {
        try {
            // A second show only lays the window out again. Window manager failures are printed,
            // not thrown, and the ball still fades in.
            if (attached) {
                windowManager.updateViewLayout(this, params);
            } else {
                windowManager.addView(this, params);
                attached = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        fadeIn();
    }

    void detach() {
        // The pending fade is dropped first so it cannot run on a removed window. attached is
        // cleared before removal, so a failed removal still counts as detached.
        handler.removeCallbacks(fadeOut);
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full icon again, then fades after IDLE_DELAY untouched.
     */
    void fadeIn() {
        ball.setAlphaValue(255);
        ball.setAlternateIcon(false);
        handler.removeCallbacks(fadeOut);
        // The old timer is always dropped before posting, so only one fade is pending.
        if (!hidden) handler.postDelayed(fadeOut, IDLE_DELAY);
    }

    void moveBy(int dx, int dy) {
        // update does nothing before the first show, so the shift stays in params and is used when
        // the window is added.
        params.x += dx;
        params.y += dy;
        update();
    }

    private void update() {
        if (!attached) return;
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snaps the ball to the nearer of the left and right edges, inside the screen's height.
     */
    private void snapToEdge() {
        Pair<Integer, Integer> screen = ScreenUtils.getScreenSize(getContext());
        int size = getBallSize();
        // Compares the ball's center with the screen's middle. On a 1080-wide screen, a 150 ball
        // at x 400 (center 475) goes to 0, and at x 500 (center 575) it goes to 930. y is clamped
        // so the ball stays fully on screen.
        params.x = params.x + size / 2 < screen.first / 2 ? 0 : screen.first - size;
        params.y = Math.max(0, Math.min(params.y, screen.second - size));
        update();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches go unhandled.
        if (listener == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves during a drag,
                // which would shift view-relative ones.
                lastX = event.getRawX();
                lastY = event.getRawY();
                dragging = false;
                fadeIn();
                // Returning true on the down event is what makes the view receive the move and up
                // events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                // Moves are ignored while dragging is off, or until either axis passes touchSlop.
                // dragging then stays false, so the later up counts as a click.
                if (!draggable || (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop)) {
                    return true;
                }
                if (!dragging) {
                    dragging = true;
                    // Mailbox.dispatchTouch skips relayed touches while this dragging flag is set.
                    DeviceManager.getInstance().getCouponHolder().setDragging(true);
                    listener.onBallDragStart(params.x, params.y);
                }
                // Adding the truncated deltas, instead of taking the raw position, keeps the
                // fractional remainder for the next move.
                lastX += dx;
                lastY += dy;
                listener.onBallMove(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // draggedFull is true only for a cancelled gesture. The snap happens before
                    // onBallDragEnd and refreshPosition, so both see the final position.
                    listener.onAssistClosed(getContext(), event.getAction() == MotionEvent.ACTION_CANCEL);
                    snapToEdge();
                    listener.onBallDragEnd();
                    listener.refreshPosition();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onBallClicked();
                }
                fadeIn();
                return true;
            default:
                return false;
        }
    }
}
