package cn.m4399.operate.anti;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.extension.index.UserCenterDialog;
import floatball.FloatBall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The float ball and the anti-addiction windows, after a login from the game's start.
 */
@RunWith(ProcessPerTest.class)
public class AntiWindowBallTest {

    @Test
    public void ballKeepsOutOfTheWarningsWayUntilItCloses() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        // New users are minors with five minutes left today: the heartbeat at login warns.
        post("https://apps.game-platform.example/stub/anti-user", "status=minor&limit=3600&played=3300");
        logInFromPrompt(game, "kate", "13800000021");
        Dialog warning = waitForDialog(AntiWarnDialog.class);
        FloatBall ball = ball();
        assertEquals(View.INVISIBLE, ((ViewGroup) ball).getChildAt(0).getVisibility());

        // A touch on the warning where the ball sits is the warning's, not the ball's.
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) ball.getLayoutParams();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, place.x + 2, place.y + 2, 0);
        warning.dispatchTouchEvent(down);
        down.recycle();
        ShadowLooper.idleMainLooper();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof UserCenterDialog);
        }

        // Closed: the ball is back, and its tap opens the user center.
        click(warning, "m4399_id_tv_positive");
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !warning.isShowing();
        });
        assertEquals(View.VISIBLE, ((ViewGroup) ball).getChildAt(0).getVisibility());
        openUserCenter();
    }

    /**
     * The float ball's window over the game.
     */
    private static FloatBall ball() {
        FloatBall[] ball = {null};
        waitUntil(() -> {
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                if (root instanceof FloatBall && root.isShown()) {
                    ball[0] = (FloatBall) root;
                }
            }
            return ball[0] != null;
        });
        return ball[0];
    }
}
