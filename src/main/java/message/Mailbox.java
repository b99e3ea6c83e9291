package message;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MotionEvent;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.UserProvider;

import floatball.BallCallbacks;
import floatball.Bubble;
import floatball.FloatBall;
import floatball.FloatBallController;
import floatball.TraceEvent;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

/**
 * The SDK's window state and coupon holder (DeviceManager.getCouponHolder), following the current
 * user. Created with the DeviceManager; the float ball and coupons add what they use.
 */
public class Mailbox {
    private final UserProvider userProvider;

    public Mailbox(UserProvider userProvider) {
        this.userProvider = userProvider;
        // A logout (no valid user any more) takes the float ball away.
        userProvider.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object user) {
                if (user == null || !DeviceManager.getInstance().isUserValid()) {
                    removeBall();
                }
            }
        });
    }

    private static final String KEY_SHOW_SPHERE = "key_show_sphere";
    private static final String KEY_SHOW_SPHERE_TYPE = "key_show_sphere_type";
    private final Set<Bubble.Type> shownBubbles = EnumSet.noneOf(Bubble.Type.class);
    /**
     * What else holds the ball's place now; the ball keeps out of sight while any is set.
     */
    private final Set<FloatBall.Mode> modes = EnumSet.noneOf(FloatBall.Mode.class);
    /**
     * Anti windows showing: the next may show before the last has gone.
     */
    private int antiWindows;
    private FloatBallController ball;
    private boolean dragging;
    /**
     * Kept and shown again on the next open, so the page keeps its state.
     */
    private UserCenterDialog userCenter;

    /**
     * Opens the user center on the current activity with the remote config's entry page. The
     * float ball's tap and the game's account-center call come here. Nothing opens before the
     * remote config has loaded.
     */
    public void openCoupon() {
        final Activity activity = DeviceManager.getInstance().getActivity();
        final RemoteConfig config = DeviceManager.getInstance().getConfig();
        if (activity == null || activity.isFinishing() || config == null) {
            return;
        }
        if (userCenter == null || userCenter.getOwnerActivity() != activity) {
            userCenter = new UserCenterDialog(activity, config.userCenter.url, "", true, isLandscape());
        } else {
            userCenter.setFirstOpen(false);
        }
        userCenter.show();
    }

    public boolean isLandscape() {
        return OperateCore.getInstance().getConfig().isLandscape();
    }

    public boolean isPortrait() {
        return !isLandscape();
    }

    /**
     * The game asks for landscape while the screen is still upright, so sizes must be measured
     * again on each use.
     */
    public boolean isForceLandscape() {
        return isLandscape() && ViewInflater.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Whether pages open as windows beside the user center (it is showing), not full screen.
     */
    public boolean isWindowMode() {
        return userCenter != null && userCenter.isShowing();
    }

    /**
     * A touch on the user center's page, outside its native parts. The float ball (when shown)
     * follows it; nothing else does.
     */
    public void onOutsideTouch() {
    }

    public boolean isShowSphere() {
        return Prefs.getBoolean(KEY_SHOW_SPHERE, true);
    }

    /**
     * The user center's switch, which is also its hide-at-start setting: turning the ball on ends
     * a hide chosen for this start.
     */
    public void setShowSphere(boolean show, String showType) {
        Prefs.putBoolean(KEY_SHOW_SPHERE, show);
        Prefs.putString(KEY_SHOW_SPHERE_TYPE, showType);
        // With no ball on screen, a controller without views carries the setting.
        (ball != null ? ball : new FloatBallController(new BallCallbacks.Config())).applyHideOnStart(!show);
        if (show) {
            refresh();
        } else {
            removeBall();
        }
    }

    /**
     * After a login (and when the ball may show again): puts the float ball on the current
     * activity for a logged-in user, unless the user turned it off or hid it in this start with
     * "hide it when the game starts" ticked. A tap on it opens the user center.
     */
    public void refresh() {
        Activity activity = DeviceManager.getInstance().getActivity();
        removeBall();
        if (activity == null || activity.isFinishing() || !DeviceManager.getInstance().isUserValid()
                || !isShowSphere()) {
            return;
        }
        BallCallbacks.Config config = new BallCallbacks.Config();
        config.activity = activity;
        config.style = OperateCore.getInstance().getConfig().getPopLogoStyleIndex();
        OperateConfig.PopWinPosition edge = OperateCore.getInstance().getConfig().getPopWinPosition();
        config.edge = edge == null ? 0 : edge.ordinal();
        FloatBallController controller = new FloatBallController(config);
        if (controller.isHideActive()) {
            return;
        }
        controller.setListener(new BallCallbacks.Listener() {
            @Override
            public void onClick() {
                openCoupon();
            }
        });
        controller.start();
        controller.setBallVisible(modes.isEmpty());
        ball = controller;
    }

    private void removeBall() {
        if (ball != null) {
            ball.stop();
            ball = null;
        }
    }

    /**
     * Coupons in a login answer. The holder keeps none; the ball shows after the login (refresh).
     */
    public void parseCoupon(JSONObject raw) {
    }

    /**
     * A touch on a window over the ball: a touch-down on the ball's place opens the coupon (the
     * user center), as a tap on the ball would; not while the ball keeps out of sight.
     */
    public void dispatchTouch(MotionEvent event) {
        if (ball != null && !dragging && modes.isEmpty() && ball.isBallShown()) {
            ball.handleTouch(event);
        }
    }

    public void handleTouchEvent(MotionEvent event) {
        dispatchTouch(event);
    }

    public void onTouch(MotionEvent event) {
        dispatchTouch(event);
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Another window takes the ball's place (the screen-record widget, an anti window): the ball
     * keeps out of sight until it is dismissed.
     */
    public void show(FloatBall.Mode mode) {
        if (mode == FloatBall.Mode.ANTI) {
            antiWindows++;
        }
        modes.add(mode);
        if (ball != null) ball.setBallVisible(false);
    }

    public void setScene(FloatBall.Mode mode) {
        show(mode);
    }

    public void onSceneShown(FloatBall.Mode mode) {
        show(mode);
    }

    public void dismiss(FloatBall.Mode... ended) {
        for (FloatBall.Mode mode : ended) {
            if (mode == FloatBall.Mode.ANTI && --antiWindows > 0) {
                continue;
            }
            modes.remove(mode);
        }
        if (ball != null && modes.isEmpty()) ball.setBallVisible(true);
    }

    /**
     * The user confirmed hiding the ball in the hide dialog: it goes out of sight until a flip of
     * the device or the next start brings it back.
     */
    public void markShown(TraceEvent.Scene scene) {
        if (scene == TraceEvent.Scene.ASSIST_HIDE_DIALOG && ball != null) {
            ball.hideViews(true);
        }
    }

    /**
     * The user kept the ball: it stays as it is.
     */
    public void markCancelled(TraceEvent.Scene scene) {
    }

    public void onShown(Bubble.Type type) {
        shownBubbles.add(type);
    }

    public void remove(Bubble.Type type) {
        shownBubbles.remove(type);
    }
}
