/*
 * Hosts a SuspensionView directly in WindowManager as a floating window and serves as the
 * DragTarget for SuspensionTouchHandler. Every touch notifies the Callback and then goes to the
 * handler. The handler moves the window through dragBy and reports taps through fetchState.
 * fetchState passes the tap to handleTap and relays the result code and message to the Callback.
 * The attached flag controls adding and removing the window and makes dragBy do nothing while
 * detached. The x and y fields track the position separately from layoutParams, and y is clamped
 * to the screen.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.WindowUtils;

import floatball.ScreenUtils;
import model.Result;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class FloatingSuspensionView extends SuspensionView implements DragTarget {

    /**
     * The field initializer passes this before the constructor body runs, so the handler must not
     * use the window manager while it is being constructed.
     */
    private final SuspensionTouchHandler touchHandler = new SuspensionTouchHandler(this);
    private final WindowManager.LayoutParams layoutParams = WindowUtils.createLayoutParams();
    private final WindowManager windowManager;

    private int screenWidth, screenHeight;
    private Callback callback;
    private boolean attached;
    private int x;
    private int lastX;
    private int y;
    private int lastY;

    FloatingSuspensionView(Context context, SuspensionState state, boolean isCollapsed) {
        super(context, state, isCollapsed);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return;
        Pair<Integer, Integer> sizePair = ScreenUtils.getScreenSize(context);
        screenWidth = sizePair.first;
        screenHeight = sizePair.second;
        // A collapsed widget starts its rotation animation, while an expanded one starts its
        // timer.
        if (isCollapsed) {
            startRotateAnimation();
        } else {
            startTimer();
        }
    }

    // 更新 layoutParams 位置，并将记录的 y 限制在屏幕范围内
    private void moveTo(int x, int y) {
        // layoutParams takes the raw values, but the y field is clamped. For example, with
        // screenHeight 1920, height 120 and y 1900, layoutParams.y is 1900 while this.y becomes
        // 1800, so the next drag starts from 1800. x is not clamped.
        layoutParams.x = this.x = x;
        layoutParams.y = this.y = y;

        if (y < 0) {
            this.y = 0;
        } else if (y > screenHeight - getHeight()) {
            this.y = screenHeight - getHeight();
        }
    }

    @Override
    public void dragBy(int deltaX, int deltaY) {
        // Frames from the edge scroller that arrive after detach are ignored here.
        if (!attached) return;
        // Update offset_x and offset_y;
        moveTo(x + deltaX, y + deltaY);
        // Don't update the view if the position not changed.
        if (lastX == layoutParams.x && lastY == layoutParams.y)
            return;
        // The last pushed position is kept so frames that produce no change, such as zero-delta
        // scroller steps, skip updateViewLayout.
        lastX = layoutParams.x;
        lastY = layoutParams.y;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller uses this callback to hide the bubble tip on any touch.
        callback.onTouch();
        return touchHandler.onTouch(event);
    }

    void attach() {
        if (!attached) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        // The widget snaps to the edge on every attach call, even when it is already attached.
        touchHandler.snapToEdge();
    }

    void detach() {
        if (attached) {
            // Interrupt snapping to edge, in case it was going on.
            touchHandler.cancelSnap();
            // The flag is cleared before removal, so dragBy stops even if removeViewImmediate
            // throws.
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void fetchState(int downX) {
        handleTap(downX, new cn.m4399.operate.Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // The callback is read again when the result arrives, because the controller may
                // have cleared it with setCallback(null) in the meantime.
                if (FloatingSuspensionView.this.callback != null)
                    FloatingSuspensionView.this.callback.onEvent(result.getCode(), result.getMessage());
            }
        });
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getPositionX() {
        return x;
    }

    @Override
    public int getPositionY() {
        return y;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    boolean isAttached() {
        return attached;
    }

    public interface Callback {
        void onTouch();
        void onEvent(int code, String value);
    }
}
