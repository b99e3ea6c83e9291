package cn.m4399.operate;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m4399.gamecenter.PurchaseCheckActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import cn.m4399.operate.component.OperateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Pad mode of the remote config: after the agreement, init goes on to login only once the pad
 * purchase check's steps have passed.
 */
@RunWith(ProcessPerTest.class)
public class PadModeTest {

    @Test
    public void padModeKeepsTheGameBehindThePurchaseCheckUntilTheGameBoxSaysPaid() throws Exception {
        newProcess("privacy=0", "pad=1");
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A new device agrees to the agreement notice first (its agree button is the left one).
        click(waitForDialogNamed("ProtocolDialog"), "m4399_id_tv_negative");
        // The check's page, opened over the game as Android would; the user leaves it and comes back.
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        ActivityController<OperateActivity> controller = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        OperateActivity page = controller.get();
        assertEquals("网络已连接", title(page, 0));
        assertEquals("未安装游戏盒", title(page, 1));
        action(page, 1).performClick();
        assertEquals("DownloadBoxDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());

        // The network drops: the step says so and opens the settings.
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("网络未连接", title(page, 0));
        action(page, 0).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // Network back and the game box installed (10.1.0 is above the 3.8.1 the check needs, read as
        // numbers): the steps update and the game box answers unpaid.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "10.1.0";
        shadowOf(page.getPackageManager()).installPackage(box);
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        answerFromGameBox(page);
        assertEquals("游戏盒已安装", title(page, 1));
        assertEquals("未购买本游戏", title(page, 2));
        assertEquals(View.VISIBLE, action(page, 2).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(status(game), status(game).contains("init: "));
        assertFalse(page.isFinishing());

        // Bought in the game box: back on the page, the check passes and init goes on to login.
        PurchaseCheckActivity.setPaid(GAME_KEY);
        controller.pause().resume();
        answerFromGameBox(page);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return status(game).contains("init: not logged in");
        });
        assertTrue(page.isFinishing());
        loginPrompt();
    }

    /**
     * The game box's purchase check (its stand-in) answers the request the page sent it.
     */
    private static void answerFromGameBox(OperateActivity page) {
        waitUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult verify = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter", verify.intent.getPackage());
        Activity check = Robolectric.buildActivity(PurchaseCheckActivity.class, new Intent(verify.intent)).setup().get();
        shadowOf(page).receiveResult(verify.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
    }

    private static View step(Activity page, int index) {
        return ((LinearLayout) page.findViewById(ResourceHelper.getViewId("m4399_pad_id_ll_item"))).getChildAt(index);
    }

    private static String title(Activity page, int index) {
        return ((TextView) step(page, index).findViewById(ResourceHelper.getViewId("m4399_pad_tv_title"))).getText().toString();
    }

    private static View action(Activity page, int index) {
        return step(page, index).findViewById(ResourceHelper.getViewId("m4399_pad_tv_set_action"));
    }
}
