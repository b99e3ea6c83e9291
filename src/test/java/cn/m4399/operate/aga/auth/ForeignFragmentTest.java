/*
 * Follows a guest's login into the guardian page and back, in a fresh process. The anti-addiction
 * server is set to answer unverified, so login stops at the guest notice, whose foreign link
 * starts a page activity. The test builds that activity from the intent the link started. It sends
 * the guardian-updated event through the page's bridge, then marks this user adult on the server.
 * Closing the page must then send a new heartbeat and finish the login.
 */
package cn.m4399.operate.aga.auth;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import gameserver.GameServer;

/**
 * The foreign / guardian real-name page, from the real-name notice a guest gets at login: the
 * page's event says the guardian was updated, and on close the user is checked again and login
 * goes on (the user is checked again with the anti-addiction server).
 */
@RunWith(ProcessPerTest.class)
public class ForeignFragmentTest {

    @Test
    public void guardianUpdateOnThePageFinishesLoginOnClose() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        // This is set before login, so the check at login finds the user unverified and shows the
        // notice instead of finishing.
        post("https://apps.game-platform.example/stub/anti-user", "status=unverified");
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "hana", "secret", "13800000041");
        Dialog notice = waitForDialogNamed("GuestAuthDialog");
        assertFalse(status(game).contains("logged in as"));

        click(notice, "m4399_ope_id_atv_foreign");
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Robolectric does not launch started activities on its own, so the page is built and set
        // up from the intent the link fired.
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        WebView web = page.get().findViewById(ResourceHelper.getId("m4399_native_webview"));
        ForeignFragment bridge = (ForeignFragment) shadowOf(web).getJavascriptInterface("AppBridge");
        bridge.send("{\"name\":\"sec:guardian/updated\"}");
        // Only this user's uid is changed to adult, so the check after closing can let the login
        // through.
        post("https://apps.game-platform.example/stub/anti-user",
                "uid=" + DeviceManager.getInstance().getUser().uid + "&status=adult");

        // The count taken before closing lets the wait below tell that the close sent a new
        // heartbeat.
        int checks = GameServer.received("/online/heartbeat").size();
        // Taking the page through pause, stop and destroy is the close that triggers the recheck.
        page.pause().stop().destroy();
        waitUntil(() -> GameServer.received("/online/heartbeat").size() > checks);
        waitUntil(() -> status(game).contains("logged in as hana"));
    }
}
