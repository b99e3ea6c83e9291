/*
 * Coordinates the floating ball with its close strip and toolbox for one activity, and reports how
 * long the ball stays in use. start attaches the ball, registers for activity lifecycle callbacks
 * and starts a new FlipWatcher. stop detaches the views, pauses that watcher and reports the
 * elapsed time. The FloatBall.Listener callbacks route drags to the toolbox and the close strip,
 * and a drop over the strip leads into HideAssistDialog, whose static state also answers the hide
 * queries here. Timing is spread across setTiming, setPaused and trackDuration, which share
 * startTime, totalDuration and two flags.
 */
package floatball;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.Device;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.provider.DeviceManager;

import org.json.JSONObject;

/** 玩家助手悬浮球 */
public class FloatBallController implements ActivityStateWatcher.ActivityStateListener, FloatBall.Listener {
    private CloseArea closeArea;
    private FloatBall ballView;
    private Toolbox toolbox;
    private BallCallbacks.Listener listener;
    /**
     * Cleared when the ball is dropped on the close strip and set again 500 ms later, so the
     * release cannot also count as a click.
     */
    private boolean clickable = true;
    private ActivityStateWatcher gestureHelper;
    private FlipWatcher flipWatcher;
    private long startTime;
    private long totalDuration;
    private boolean timing;
    private boolean paused;

    /**
     * When the activity is not alive, no view is built and the view fields stay null. The null
     * checks in hideViews, stop, restore and show then skip their view work.
     */
    public FloatBallController(@NonNull BallCallbacks.Config config) {
        Activity activity = config.activity;
        if (ActivityUtils.isAlive(activity)) {
            this.gestureHelper = new ActivityStateWatcher(activity);
            this.ballView =
                    BallView.builder(activity)
                            .setIcons(config.style)
                            .setGravity(config.edge)
                            .build();
            this.closeArea = new CloseArea(activity);
            this.toolbox = new Toolbox(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (flipWatcher != null) {
            flipWatcher.pause();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        stop();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The timer resumes only while the ball is not attached. This expects start() to have
        // created flipWatcher already.
        if (!isBallShown()) flipWatcher.resume();
    }

    // Opens the coupon when a touch-down lands on the ball.
    public void handleTouch(@NonNull MotionEvent motionEv) {
        // Only a press is tested; moves and releases return at once.
        if (motionEv.getAction() != MotionEvent.ACTION_DOWN) return;

        int x = (int) motionEv.getRawX();
        int y = (int) motionEv.getRawY();
        Pair<Integer, Integer> ballPos = getBallPosition();
        int ballX = ballPos.first == null ? 0 : ballPos.first;
        int ballY = ballPos.second == null ? 0 : ballPos.second;
        // A ball at the origin reads as having no position yet, so the press is ignored.
        if (ballX == 0 && ballY == 0) return;

        int size = ballView.getBallSize();
        Logger.errorAlways("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, size);
        String model = Device.model;
        boolean isFix = false;
        // For a fixed list of device models, unless the configuration marks the device as
        // compatible, the ball's y is made positive and the right bound is widened by |ballX|.
        if (!OperateCore.getInstance().getConfig().isCompatibleDevice()
                && (model.equals("SM-G9730")
                        || model.equals("ANE-TL00")
                        || model.equals("V2199A")
                        || model.contains("YAL-AL")
                        || model.equals("V2196A"))) {
            isFix = true;
            ballY = Math.abs(ballY);
        }
        Logger.errorAlways("assist click x: %s, y: %s", x, y);

        // The hit box extends a third of a ball size above and to the left of the ball. For ballX
        // 100, ballY 200 and size 180, the press must fall strictly within x 40 to 280 and y 140
        // to 380.
        if (x > (ballX - size / 3)
                && x < (ballX + size + (isFix ? Math.abs(ballX) : 0))
                && y > (ballY - size / 3)
                && y < (ballY + size)) {
            DeviceManager.getInstance().getCouponHolder().openCoupon();
        }
    }

    @Override
    public void refreshPosition() {
        int ballX = ballView.getBallX();
        int ballY = ballView.getBallY();
        int ballSize = ballView.getBallSize();
        toolbox.updatePosition(ballX, ballY, ballSize);
    }

    public void setListener(BallCallbacks.Listener listener) {
        this.listener = listener;
    }

    public void setBallVisible(boolean visible) {
        // Ignored until the ball is attached.
        if (!isBallShown()) return;
        ballView.setBallVisible(visible);
    }

    void setBallDraggable(boolean draggable) {
        if (ballView != null) ballView.setDraggable(draggable);
    }

    public void hideViews(boolean autoAttach) {
        if (ballView != null) {
            ballView.setVisibility(View.GONE);
            if (autoAttach) ballView.setDragging(true);
            ballView.setHidden(true);
            // When autoAttach is set, flipWatcher must exist, which requires an earlier start().
            if (autoAttach) flipWatcher.resume();
        }
        if (toolbox != null) {
            toolbox.setVisibility(View.GONE);
        }
        if (closeArea != null) {
            closeArea.collapse();
        }
    }

    public void stop() {
        // Closes any running timing segment before the views go away.
        trackDuration(false, false);
        if (ballView != null) {
            ballView.setHidden(false);
            if (ballView.isBallAttached()) {
                ballView.setDragging(false);
            }
            ballView.detach();
            closeArea.removeView();
            toolbox.hide();
            gestureHelper.stop();
        }
        if (flipWatcher != null) {
            flipWatcher.pause();
        }
        ClickTrace.track(130);
    }

    public void applyHideOnStart(boolean start) {
        HideAssistDialog.setStartGameHide(start);
        if (flipWatcher != null && start) {
            flipWatcher.pause();
        }
    }

    public void start() {
        // Does nothing while the ball is attached, so the flipWatcher field is replaced only after
        // the ball was detached.
        if (ballView.isBallAttached()) return;

        ballView.prepare();
        // Registers this object for activity state callbacks before the ball shows, so that pause
        // and stop follow the activity.
        gestureHelper.start(this);
        ballView.setListener(this);
        ballView.show();

        flipWatcher = new FlipWatcher();
        flipWatcher.start(DeviceManager.getInstance().getActivity());
    }

    public boolean isBallShown() {
        return ballView.isBallAttached();
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(ballView.getBallX(), ballView.getBallY());
    }

    public boolean isStartGameHide() {
        return HideAssistDialog.isStartGameHide();
    }

    /**
     * Hidden with "hide it when the game starts" ticked, in this start of the game.
     */
    public boolean isHideActive() {
        return HideAssistDialog.isHideActive();
    }

    /**
     * 悬浮球是否在显示中
     *
     * @return true 表示悬浮球在显示中
     */
    boolean isBallVisible() {
        return isBallShown() && ballView.getVisibility() == View.VISIBLE;
    }

    /** 暂停 */
    public void setPaused() {
        this.paused = true;
    }

    /**
     * The order matters. Dragging is set, the views are hidden without resuming the flip watcher,
     * the ball is prepared again, and show() brings back both views.
     */
    void restore() {
        if (ballView != null) {
            ballView.setDragging(true);
            hideViews(false);
            ballView.prepare();
            show();
        }
    }

    void show() {
        if (ballView != null) {
            ballView.setVisibility(View.VISIBLE);
            ballView.show();
            ballView.fadeIn();
            // Showing the ball pauses the flip watcher; hideViews(true) and onActivityStarted
            // resume it.
            if (flipWatcher != null) flipWatcher.pause();
        }
        if (toolbox != null) {
            toolbox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBallClicked() {
        // Each accepted click resets the timer's start point. Clicks during the 500 ms lockout are
        // dropped.
        if (listener != null && clickable) {
            trackDuration(true, false);
            listener.onClick();
        }
    }

    @Override
    public void onBallDragStart(int x, int y) {
        // A drag hides the toolbox, shows the close strip, and tests the starting point against
        // the strip.
        toolbox.hide();
        closeArea.expand();
        closeArea.updateHover(x, y);
    }

    @Override
    public void onBallDragEnd() {
        DeviceManager.getInstance().getCouponHolder().setDragging(false);
        ballView.setDragging(false);
    }

    @Override
    public void onBallMove(int x, int y) {
        toolbox.moveTo(x, y);
        ballView.moveBy(x, y);
        // Hover is tested with the ball's position after moveBy, not with the raw move arguments.
        closeArea.updateHover(ballView.getBallX(), ballView.getBallY());
    }

    @Override
    public void trackDuration(boolean start, boolean paused) {
        if (start) {
            startTime = System.currentTimeMillis();
        } else if (timing) { // 结束计时
            long currTime = System.currentTimeMillis();
            if (paused && this.paused) {
                totalDuration += (currTime - startTime);
                startTime = System.currentTimeMillis();
                this.paused = false;
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("duration", String.valueOf(totalDuration + (currTime - startTime)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ClickTrace.track(73, json.toString());
                // An extra event is sent when no paused time has been accumulated and no pause is
                // pending.
                if (!this.paused && totalDuration <= 0)
                    ClickTrace.track(72);

                // Resetting all three ends the measurement, so a later stop reports nothing until
                // setTiming runs again.
                totalDuration = 0;
                timing = false;
                this.paused = false;
            }
        }
    }

    public void refreshWith(BallCallbacks.State state, BallCallbacks.Position position) {
        if (!isBallShown()) return;
        toolbox.update(state, position);
        refreshPosition();
    }

    @Override
    public void onAssistClosed(Context context, boolean draggedFull) {
        closeArea.collapse();
        if (closeArea.isBallOver() && !draggedFull) {
            clickable = false;
            HideAssistDialog.checkHideReminder(context);
        }

        ClickTrace.track(1);

        // Re-enable ball clicks after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // The delay runs on the main looper whether or not clicks were locked.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        clickable = true;
                    }
                },
                500);
    }

    public void hideHint() {
        toolbox.hideHint();
    }

    public void refresh(BallCallbacks.State state) {
        // Passes a null position to toolbox.update.
        refreshWith(state, null);
    }

    @Override
    public void onIdle() {}

    void setTiming() {
        this.timing = true;
    }
}
