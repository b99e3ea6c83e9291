/*
 * Each test gets a fresh process through ProcessPerTest and newProcess, starts the game activity
 * and logs in through the prompt with a name and phone number. The helpers for these steps come
 * from the statically imported account kit. The ball is reached by reflection: first the coupon
 * holder's private "ball" field, then that object's "ballView". The touch test sends events to the
 * holder itself, while the hide tests drag the ball onto the close area and confirm the hide
 * dialog with the start-game box ticked.
 */
package floatball;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.DeviceManager;

import message.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The float ball through the coupon holder after a login from the program's start: touches a
 * window over the ball hands it, and the "hide it when the game starts" choice: for this start only,
 * ended by the user center's switch.
 */
@RunWith(ProcessPerTest.class)
public class FloatBallHolderTest {

    @Test
    public void touchDownOnTheBallsPlaceHandedToTheHolderOpensTheCoupon() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "ivan", "13800000012");
        Mailbox holder = DeviceManager.getInstance().getCouponHolder();
        // Both field names must match the declared fields exactly, since get looks them up by name
        // on the runtime class.
        FloatBall ball = (FloatBall) get(get(holder, "ball"), "ballView");
        int size = ball.getBallSize();

        // This touch lands three ball sizes right of and below the ball's corner, so it is off the
        // ball. For example, a ball of size 50 at (0, 100) is touched at (150, 250), and no user
        // center may open.
        holder.dispatchTouch(event(MotionEvent.ACTION_DOWN, ball.getBallX() + 3 * size, ball.getBallY() + 3 * size));
        ShadowLooper.idleMainLooper();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof UserCenterDialog);
        }
        // size / 2 is integer division and aims at the ball's middle. With the same numbers, the
        // touch lands at (25, 125), and this one must open the user center.
        holder.dispatchTouch(event(MotionEvent.ACTION_DOWN, ball.getBallX() + size / 2, ball.getBallY() + size / 2));
        assertTrue(waitForDialog(UserCenterDialog.class).isShowing());
    }

    @Test
    public void hideAtGameStartHidesTheBallForThisStartAndTheNextStartShowsItAgain() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "judy", "13800000013");
        hideWithStartGameTicked(game);
        // The toast text is compared with the resource string, so the check holds in any locale
        // the resources give.
        assertEquals(ResourceHelper.getString("m4399_ope_fab_hide_display_next_startup"),
                ShadowToast.getTextOfLatestToast());

        // The next start logs the saved user in; the ball is back, and a tap on it opens the user center.
        newProcess();
        // The new process starts from saved state only, so the login and the shown ball here come
        // from what the earlier start stored.
        UnityPlayerActivity next = startGame();
        waitUntil(() -> status(next).contains("init: logged in as judy"));
        assertTrue(openUserCenter().isShowing());
    }

    @Test
    public void userCenterTurningTheBallOnEndsTheHideOfThisStart() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "kate", "13800000014");
        Dialog center = openUserCenter();
        // The page's script object is taken from the web view's shadow under the name
        // "opeNativeApi", so the test calls it directly as the page would.
        UserCenterJsInterface page = (UserCenterJsInterface) Shadows.shadowOf((WebView) center.findViewById(
                ResourceHelper.getId("m4399_native_webview"))).getJavascriptInterface("opeNativeApi");
        page.hideWindow();
        // The drag starts only once the center has closed; otherwise the center would still be
        // showing over the game while the ball is moved.
        waitUntil(() -> !center.isShowing());
        hideWithStartGameTicked(game);

        // Turning the ball on through the page after the start-game hide must show it again in
        // this start, so the center can be opened once more.
        page.setShowSphere(true, "1");
        assertTrue(page.getShowSphere());
        assertTrue(openUserCenter().isShowing());
    }

    /**
     * Drags the ball onto the close area and drops it there, then hides it in the hide dialog with
     * "hide it when the game starts" ticked.
     */
    private static void hideWithStartGameTicked(UnityPlayerActivity game) throws Exception {
        // An accelerometer is registered on the shadow sensor manager before the drag, as
        // FloatBallTest also does before its drop on the close area.
        Shadows.shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        FloatBall ball = (FloatBall) get(get(DeviceManager.getInstance().getCouponHolder(), "ball"), "ballView");
        int width = game.getResources().getDisplayMetrics().widthPixels;
        int height = game.getResources().getDisplayMetrics().heightPixels;
        ball.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        ball.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 0));
        // The down and a 30-pixel move begin the drag, and idling runs whatever they posted before
        // the long move.
        ShadowLooper.idleMainLooper();
        // The target x centres the ball on the screen: width 1080 and ball size 100 give 490. The
        // target y is the screen height less 60 dp, less the ball's current Y.
        ball.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, width / 2f - ball.getBallSize() / 2f,
                height - ResourceHelper.dp(60F) - ball.getBallY()));
        // The up is sent at (0, 0), so the drop relies on where the last move left the ball rather
        // than on the up's own coordinates.
        ball.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        Dialog dialog = waitForDialog(HideAssistDialog.class);
        ((CheckBox) dialog.findViewById(ResourceHelper.idRes("m4399_fab_hide_start_game"))).setChecked(true);
        click(dialog, "m4399_id_tv_positive");
        // The ball is gone as soon as the positive button is clicked, with no looper idle in
        // between.
        assertEquals(View.GONE, ball.getVisibility());
    }

    private static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state 0 means no modifier keys.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
