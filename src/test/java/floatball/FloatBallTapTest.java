package floatball;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.extension.index.UserCenterDialog2;
import cn.m4399.operate.provider.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A tap on the float ball, after a login from the program's start, opens the user center.
 */
@RunWith(ProcessPerTest.class)
public class FloatBallTapTest {

    @Test
    public void tapOnTheBallOpensTheUserCenter() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "carol", "13800000005");

        FloatBall ball = (FloatBall) get(get(DeviceManager.getInstance().getCouponHolder(), "ball"), "ballView");
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
            ball.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(waitForDialog(UserCenterDialog2.class).isShowing());
    }

    private static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
