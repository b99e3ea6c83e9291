package app.flow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m4399.gamecenter.PurchaseCheckActivity;

import java.lang.reflect.Field;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig;
import model.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The pad purchase check: in pad mode the game goes on only once the game box says it is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PadCheckTest {
    private Activity game;
    private Result<Void> outcome;

    @Before
    public void setUp() throws Exception {
        ViewInflater.setup("operate", "release");
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication())
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        OperateCore.getInstance().setConfig(new OperateConfig.OperateConfigBuilder(RuntimeEnvironment.getApplication())
                .setGameKey("pad-game").build());
        RemoteConfig config = new RemoteConfig();
        config.parse(new JSONObject().put("pad", new JSONObject().put("enabled", 1))
                .put("game_box", new JSONObject().put("enabled", 1).put("apk_download_url", "https://m.4399api.com/gamebox.apk")));
        Field provider = DeviceManager.class.getDeclaredField("configProvider");
        provider.setAccessible(true);
        Object loader = provider.get(DeviceManager.getInstance());
        Field field = loader.getClass().getDeclaredField("config");
        field.setAccessible(true);
        field.set(loader, config);
        PurchaseCheckActivity.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void stepsWalkNetworkGameBoxAndPurchaseBeforeTheGameGoesOn() throws Exception {
        FlowController.start(game, response -> outcome = response);
        assertNull("the game waits behind the check", outcome);
        ActivityController<OperateActivity> controller = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        OperateActivity page = controller.get();

        // Network on, no game box: step 2 offers its download, step 3 is disabled.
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

        // Network back and the game box installed: the purchase is asked of the game box.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0";
        shadowOf(page.getPackageManager()).installPackage(box);
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        ShadowLooper.idleMainLooper();
        assertEquals("游戏盒已安装", title(page, 1));
        answerFromGameBox(page);

        // Unpaid: the check stays, the game waits.
        assertEquals("未购买本游戏", title(page, 2));
        assertEquals(View.VISIBLE, action(page, 2).getVisibility());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(outcome);
        assertFalse(page.isFinishing());

        // Bought in the game box: back on the page the check passes and the game goes on.
        PurchaseCheckActivity.setPaid("pad-game");
        controller.pause().resume();
        answerFromGameBox(page);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(outcome.isSuccess());
        assertTrue(page.isFinishing());
    }

    private static void answerFromGameBox(OperateActivity page) {
        ShadowActivity.IntentForResult verify = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter", verify.intent.getPackage());
        Activity box = Robolectric.buildActivity(PurchaseCheckActivity.class, new Intent(verify.intent)).setup().get();
        shadowOf(page).receiveResult(verify.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        ShadowLooper.idleMainLooper();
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
