/*
 * Turns the floating widget's raw touch events into drags, taps and snapping to the screen edge.
 * DOWN stops any snap and resets the gesture state. MOVE drags by the change since the previous
 * event, once the finger has passed the touch slop and the new x is in bounds. On UP, a gesture
 * with no long press and no drag counts as a tap and goes to fetchState; anything else snaps to
 * the nearest side. EdgeScroller animates the snap with a Scroller and posts itself to the view
 * each frame, passing each step to dragBy.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.Device;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceUtils;

/**
 * 自定义的悬浮小球触摸事件相关类
 *
 */
class SuspensionTouchHandler {
    /**
     * Static, so every construction overwrites it and all handlers share the latest value.
     */
    private static int touchSlop;
    private final EdgeScroller scroller;
    private final DragTarget view;
    /**
     * handled is set after a tap, so the rest of that gesture is consumed without action until the
     * next DOWN.
     */
    private boolean handled, moved, longPressed;
    private int lastX, lastY;
    private long downTime;
    private int downX, downY;

    SuspensionTouchHandler(DragTarget view) {
        this.view = view;
        this.scroller = new EdgeScroller(view);
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * x may go up to half the width past the right edge. For example, with screenWidth 1080 and
     * width 120, left may reach 1080 - 120 + 60 = 1020. y is tested at its current position only,
     * not after the move.
     */
    private boolean isOutOfBounds(int dx) {
        int left = view.getPositionX() + dx;
        int top = view.getPositionY();
        // 判断位置是否超出屏幕边缘
        return left < 0 ||
                left > view.getScreenWidth() - view.getWidth() + view.getWidth() / 2 ||
                top < 0 ||
                top > view.getScreenHeight() - view.getHeight();
    }

    // 由外界转发过来，处理挂件绑定的事件
    boolean onTouch(MotionEvent event) {
        // Stop scrolling at once when touch down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // stopScroll leaves the snapping flag as it was, unlike cancelSnap.
            scroller.stopScroll();
            downX = (int) event.getRawX();
            lastX = downX;
            // 录下按下的y
            downY = (int) event.getRawY();
            lastY = downY;
            handled = false;
            // 标注点击击下时间
            downTime = System.currentTimeMillis();
            // 固定一开始不为长按条件
            longPressed = false;
            // 固定一开始不为moved
            moved = false;
        }

        if (handled) return true;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 按下超过500ms后滑动则视为长按
            if (System.currentTimeMillis() - downTime > 500)
                longPressed = true;
            int tempX = (int) event.getRawX();
            int tempY = (int) event.getRawY();
            // Deltas are taken from the previous event, while the slop test uses the down point.
            // The bounds test checks x after the move, so no step can cross a side edge.
            int deltaX = tempX - lastX;
            int deltaY = tempY - lastY;
            // 移动过程中记录最后x
            lastX = tempX;
            // 移动过程中记录最后y
            lastY = tempY;
            // 移动距离超过 touchSlop 且未越界时拖动
            if (Math.max(Math.abs(tempX - downX), Math.abs(tempY - downY)) > touchSlop
                    && !isOutOfBounds(deltaX)
            ) {
                view.dragBy(deltaX, deltaY);
                moved = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 未长按且未移动则视为点击
            if (!longPressed && !moved) {
                String deviceModel = Device.model;
                // An offset is subtracted only in portrait on a phone with a navigation bar, and
                // two specific models override it. For example, downX 300, position 250 and offset
                // 0 pass a tap x of 50, relative to the widget.
                int statusBarHeight = !OperateCore.getInstance().getConfig().isLandscape() && !OperateCore.getInstance().getConfig().isTablet() && CutoutInfo.hasNavigationBar() ? CutoutInfo.getNotchHeight(view.getContext()) : 0;
                statusBarHeight = "vivo Y85A".equals(deviceModel) ? CutoutInfo.getNotchHeight(view.getContext()) : statusBarHeight;
                statusBarHeight = "SM-G8870".equals(deviceModel) ? statusBarHeight * 2 : statusBarHeight;
                view.fetchState(downX - view.getPositionX() - statusBarHeight);
                handled = true;
            } else {
                snapToEdge();
            }
        }
        return true;
    }

    // 将挂件滚动吸附到屏幕边缘
    void snapToEdge() {
        scroller.snapToEdge();
    }

    void cancelSnap() {
        scroller.cancel();
    }

    private static class EdgeScroller implements Runnable {
        private final Scroller scroller;
        private final DragTarget view;
        private int lastScrollX, lastScrollY;
        private boolean snapping;

        EdgeScroller(DragTarget view) {
            this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
            this.view = view;
        }

        /**
         * lastScroll starts at 0 but the scroller starts at the given start values, so the first
         * frame's delta includes them. On the left side with left 200, the net x move is
         * distToLeft - 200, which ends distToLeft from the edge. On the right side, the start x is
         * 0, so the widget ends at screenWidth - width. The first frame also shifts y by
         * distToTop.
         */
        void snapToEdge() {
            int left = view.getPositionX();
            if (!snapping) snapping = true;
            stopScroll();
            // 横竖屏下距离边界的起始偏移
            int distToLeft = ResourceUtils.dp(OperateCore.getInstance().getConfig().isLandscape() ? 12 : 46);
            int distToTop = ResourceUtils.dp(OperateCore.getInstance().getConfig().isLandscape() ? 41 : 21);
            // 靠近哪一侧就滚动到哪一侧
            if (left < view.getScreenWidth() / 2) {
                scroller.startScroll(
                        distToLeft,
                        distToTop,
                        -left, 0,
                        Math.max((int) (Math.abs(left) * 1.0f / 800 * 250), 100)
                );
            } else {
                int dx = view.getScreenWidth() - view.getWidth() - left;
                scroller.startScroll(
                        0, distToTop,
                        dx, 0,
                        Math.max((int) (Math.abs(dx) * 1.0f / 800 * 250), 100)
                );
            }
            // When this is called on the UI thread, the posted frame runs later, so resetting
            // lastScroll after posting still comes before the first frame.
            view.post(this);
            lastScrollX = 0;
            lastScrollY = 0;
        }

        void stopScroll() {
            // Forcing the scroller to finish and removing the pending callback together ensure no
            // frame from an old snap runs after this.
            scroller.forceFinished(true);
            view.removeCallbacks(this);
        }

        void cancel() {
            stopScroll();
            snapping = false;
        }

        // 按滚动增量逐帧移动挂件，直到滚动结束
        @Override
        public void run() {
            // Each frame moves the widget by the change since the previous frame and posts itself
            // again until the scroller finishes.
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                view.dragBy(newX - lastScrollX, newY - lastScrollY);
                view.post(this);
                lastScrollX = newX;
                lastScrollY = newY;
            } else {
                view.removeCallbacks(this);
            }
        }
    }
}
