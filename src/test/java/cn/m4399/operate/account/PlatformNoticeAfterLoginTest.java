/*
 * Logs a user in with the coupon stub told to send a platform notice, then checks the notice's
 * title, message and close button. After that it asks for notices again and confirms that no
 * second notice dialog appears. Counting the label-index requests before the second call lets the
 * test wait until the new request has actually reached the game server.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.ActivityNoticeLoader;
import cn.m4399.operate.ProcessPerTest;
import gameserver.GameServer;

/**
 * The platform notice a login brings shows the server's title and text; closed, a notice marked
 * only_first is not shown again for that user.
 */
@RunWith(ProcessPerTest.class)
public class PlatformNoticeAfterLoginTest {

    @Test
    public void noticeShowsTheServersTextAndAnOnlyFirstNoticeShowsOnce() throws Exception {
        newProcess();
        post("https://api.example/stub/coupons", "notice=1");
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "frank", "13800000010");

        Dialog notice = waitForDialogNamed("NoticeDialog");
        assertEquals("平台公告", text(notice, "m4399_ope_id_atv_title"));
        assertTrue(text(notice, "m4399_ope_id_atv_message").startsWith("你好，"));
        click(notice, "m4399_ope_id_base_dialog_iv_close");
        assertFalse(notice.isShowing());

        int asked = GameServer.received("/openapiv2/label-index.html").size();
        ActivityNoticeLoader.showNotice();
        waitUntil(() -> GameServer.received("/openapiv2/label-index.html").size() > asked);
        // Once the request has arrived, 30 rounds of short sleeps and looper idling let its answer
        // reach the main thread and open any dialog it would open.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Every dialog shown since the process began is listed here, and only the first notice may
        // be a NoticeDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(d == notice || !d.getClass().getSimpleName().equals("NoticeDialog"));
        }
    }
}
