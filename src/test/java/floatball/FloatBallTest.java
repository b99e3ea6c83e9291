/*
 * Each test runs on a plain activity that stands for the game. setUp installs the inflater, sets
 * the config and current activity, and sets a user with uid "1" directly. login() refreshes the
 * coupon holder and reads back, by reflection, the controller it holds in "ball". The tests cover
 * a drag and its snap back, a drop on the close area that hides the ball, and the switch and
 * logout that hide it.
 */
package floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import java.lang.reflect.Field;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The float ball from the login's hook (the coupon holder's refresh) on the game's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    private Activity game;

    @Before
    public void setUp() {
        // The activity is built first because the inflater, the config builder and the device
        // manager are all given it or its application context.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ViewInflater.install(new ViewInflater.Builder(game.getApplicationContext()));
        OperateCore.getInstance().setConfig(new OperateConfig.OperateConfigBuilder(game).build());
        DeviceManager.getInstance().updateActivity(game);
        UserModel user = new UserModel();
        // The tests pass "1" to setShowSphere, the same value as this uid.
        user.uid = "1";
        user.state = "s";
        DeviceManager.getInstance().setUser(user);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private FloatBallController login() throws Exception {
        DeviceManager.getInstance().getCouponHolder().refresh();
        // The field can be null after a refresh; the hide test asserts exactly that once the ball
        // is hidden for this start.
        return (FloatBallController) get(DeviceManager.getInstance().getCouponHolder(), "ball");
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event is recycled only after dispatch returns, and it is not used again.
        e.recycle();
    }

    @Test
    public void ballShowsAtTheLeftEdgeAndSnapsBackAfterADrag() throws Exception {
        FloatBallController controller = login();
        FloatBall ball = (FloatBall) get(controller, "ballView");
        assertTrue(controller.isBallShown());
        assertEquals(0, ball.getBallX());

        // Down at x 10 and a move to x 40 shift the ball by the finger's 30-pixel travel, from 0
        // to 30, not to the finger's absolute position.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 500);
        touch(ball, MotionEvent.ACTION_MOVE, 40, 500);
        assertEquals(30, ball.getBallX());
        touch(ball, MotionEvent.ACTION_UP, 40, 500);
        // The ball is back at 0 straight after the up, with no looper idle, so the snap to the
        // left edge takes effect at once in this run.
        assertEquals(0, ball.getBallX());
    }

    @Test
    public void droppingOnTheCloseAreaShowsTheHideDialogAndConfirmingHidesTheBall() throws Exception {
        org.robolectric.shadows.ShadowSensorManager sensors = org.robolectric.Shadows.shadowOf(
                (android.hardware.SensorManager) game.getSystemService(android.content.Context.SENSOR_SERVICE));
        // The accelerometer is registered before login(), so it exists when the controller is
        // built.
        sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        FloatBallController controller = login();
        FloatBall ball = (FloatBall) get(controller, "ballView");
        CloseArea area = (CloseArea) get(controller, "closeArea");
        int height = game.getResources().getDisplayMetrics().heightPixels;
        int width = game.getResources().getDisplayMetrics().widthPixels;

        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_MOVE, 30, 0);
        ShadowLooper.idleMainLooper();
        // The target x centres the ball on the screen: width 1080 and size 100 give 490. The y is
        // the height less 60 dp, less the ball's current Y.
        touch(ball, MotionEvent.ACTION_MOVE, width / 2f - ball.getBallSize() / 2f,
                height - ResourceHelper.dp(60F) - ball.getBallY());
        // The ball is checked to be over the close area before the up, because the up itself is
        // sent at (0, 0).
        assertTrue(area.isBallOver());
        touch(ball, MotionEvent.ACTION_UP, 0, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HideAssistDialog);
        ((CheckBox) dialog.findViewById(ResourceHelper.idRes("m4399_fab_hide_start_game"))).setChecked(true);
        ((CheckBox) dialog.findViewById(ResourceHelper.idRes("m4399_fab_hide_no_reminder"))).setChecked(true);
        dialog.findViewById(ResourceHelper.getId("m4399_id_tv_positive")).performClick();
        assertEquals(View.GONE, ball.getVisibility());

        // A second refresh in the same start leaves no controller in the holder, because the
        // start-game box was ticked.
        assertTrue(login() == null);
        assertTrue(Prefs.getBoolean("key_FAB_REMINDER", false));
    }

    @Test
    public void userCenterSettingAndLogoutHideTheBall() throws Exception {
        FloatBallController controller = login();
        // Switching the ball off hides the current controller's ball and is reported back by the
        // holder at once.
        DeviceManager.getInstance().getCouponHolder().setShowSphere(false, "1");
        assertFalse(controller.isBallShown());
        assertFalse(DeviceManager.getInstance().getCouponHolder().isShowSphere());
        DeviceManager.getInstance().getCouponHolder().setShowSphere(true, "1");
        // The field is read again after a refresh, because turning the ball on is checked on the
        // controller the holder now holds.
        controller = login();
        assertTrue(controller.isBallShown());

        DeviceManager.getInstance().clearUser();
        // clearUser hides the ball of the controller read before the logout.
        assertFalse(controller.isBallShown());
    }
}
