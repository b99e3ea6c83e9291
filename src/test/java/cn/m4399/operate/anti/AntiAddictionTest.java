/*
 * Walks the anti-addiction and real-name flows through the game, in a fresh process per test. Each
 * test sets how the anti-addiction server treats new users, logs in through the prompt and the
 * page, and then watches the dialogs, the banner and the heartbeat requests that follow. Time
 * moves only when a test idles the main looper, so countdowns, the heartbeat loop and closes 800
 * ms later are driven by idle() or by waitUntil loops that advance 100 ms per poll. Helpers count
 * heartbeats and shown dialogs, find a dialog by its text, and dig a page's entry URL out of the
 * last started intent.
 */
package cn.m4399.operate.anti;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Anti-addiction and real name as a player meets them: the game starts, init loads the remote
 * config (which starts the manager), the player logs in from the login prompt, and login checks
 * the user with the heartbeat; the heartbeat loop goes on as the clock moves. The anti-addiction
 * server's stand-in knows new users with the settings a test gives it.
 */
@RunWith(ProcessPerTest.class)
public class AntiAddictionTest {
    private static final String HEARTBEAT = "/online/heartbeat";
    private static final String REAL_NAME = "/openapiv2/oauth-realname.html";
    /**
     * This ID number makes the form ask the under-age confirmation before binding.
     */
    private static final String MINOR_ID = "11010120150307123X";
    private static final String PHONE = "13800000031";

    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
    }

    /**
     * New users are known to the anti-addiction server with these settings.
     */
    private static void newUsers(String settings) throws Exception {
        // Without a uid, the settings apply to users the server meets next; some tests later post
        // with a uid to change the user already logged in.
        post("https://apps.game-platform.example/stub/anti-user", settings);
    }

    /**
     * Logs in from the login prompt through the login page (an account with a bound phone); login
     * then checks the user.
     */
    private void logIn(String name) throws Exception {
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), name, "secret", PHONE);
    }

    /**
     * Used where nothing holds login back; logIn alone is used where a dialog must stop it.
     */
    private void logInAndWait(String name) throws Exception {
        logIn(name);
        waitUntil(() -> status(game).contains("logged in as " + name));
    }

    @Test
    public void adultIsLetThroughAndNoMoreHeartbeatsAreSent() throws Exception {
        logInAndWait("ada");
        // The check made at login is itself a heartbeat, so the count is above zero.
        int sent = heartbeats();
        assertTrue(sent > 0);
        // 900 seconds of looper time pass, and an adult's heartbeat count must not grow.
        idle(900);
        assertEquals("an adult's loop stops", sent, heartbeats());
    }

    @Test
    public void minorNearTheLimitSeesTheCountdownThenTheServerIsAskedAgain() throws Exception {
        // A limit of 100 seconds with 60 played leaves 40, which the title shows as 0:40.
        newUsers("status=minor&limit=100&played=60");
        logInAndWait("mia");
        Dialog limit = waitForDialog(AntiAddictionDialog.class);
        assertEquals("距离游戏结束还有 0:40", text(limit, "m4399_ope_id_atv_title"));

        // Five seconds of looper time take the title from 0:40 to 0:35, so the dialog counts down
        // on the main looper.
        idle(5);
        assertEquals("距离游戏结束还有 0:35", text(limit, "m4399_ope_id_atv_title"));

        int sent = heartbeats();
        // 36 seconds run past the 35 left, so the countdown ends and a new heartbeat goes out.
        idle(36);
        waitUntil(() -> heartbeats() > sent);
        // The answer closes the dialog 800 ms after it arrives: the clock moves while waiting.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !limit.isShowing();
        });
        // Time is up on the server too: it answers with the blocking window.
        Dialog over = waitForDialog(AntiAddictionDialog.class);
        assertEquals("今日游戏时间已用完", text(over, "m4399_ope_id_atv_title"));
    }

    @Test
    public void minorWhoseTimeIsOverCanOnlyQuitTheGame() throws Exception {
        // Played equals the limit, so the time is already used up at login.
        newUsers("status=minor&limit=100&played=100");
        logInAndWait("tom");
        Dialog over = waitForDialog(AntiAddictionDialog.class);
        assertEquals("今日游戏时间已用完", text(over, "m4399_ope_id_atv_title"));
        // Back must neither close the blocking window nor finish the game.
        over.onBackPressed();
        assertTrue("back leaves the blocking window up", over.isShowing());
        assertFalse(game.isFinishing());

        // The positive button is the way out, and it finishes the game's activity.
        click(over, "m4399_id_tv_positive");
        assertTrue(game.isFinishing());
        int sent = heartbeats();
        // After quitting, 900 seconds pass without a single heartbeat.
        idle(900);
        assertEquals("no more heartbeats", sent, heartbeats());
    }

    @Test
    public void serverTipShowsTheBannerWithItsCountdownAndItsLinkActs() throws Exception {
        // A 3600-second limit with nothing played is the 60 minutes the banner text reports.
        newUsers("status=minor&limit=3600&played=0");
        logInAndWait("ben");
        // The one-element array lets the lambda hand out the popup, since a captured local must be
        // effectively final.
        PopupWindow[] shown = {null};
        waitUntil(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null);
        PopupWindow banner = shown[0];
        assertTrue(banner.isShowing());
        View content = banner.getContentView();
        TextView countdown = content.findViewById(ResourceHelper.getId("m4399_ope_id_tv_countdown"));
        // The banner starts at 5s before its countdown runs.
        assertEquals("倒计时 5s", countdown.getText().toString());
        // The banner is attached, and its countdown started, on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("倒计时 3s", countdown.getText().toString());

        TextView text = content.findViewById(ResourceHelper.getId("m4399_ope_id_atv_content"));
        assertTrue(text.getText().toString().contains("还剩 60 分钟。"));
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The text must hold exactly one link.
        assertEquals(1, links.length);
        links[0].onClick(text);
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertNotNull("the link opens the feedback page", shadowOf(game).getNextStartedActivity());

        // Four more seconds run past the 3s left, so the banner must be gone.
        idle(4);
        assertFalse("the banner goes when its countdown ends", banner.isShowing());
    }

    @Test
    public void warningShowsOnlyOnce() throws Exception {
        // With 600 of 3600 seconds left, the heartbeat answer brings the warning.
        newUsers("status=minor&limit=3600&played=3000");
        logInAndWait("wen");
        Dialog warning = waitForDialog(AntiWarnDialog.class);
        assertEquals("游戏时长提醒", text(warning, "m4399_ope_id_atv_title"));
        click(warning, "m4399_id_tv_positive");
        // One second of looper time lets the dismissal take effect.
        idle(1);
        assertFalse(warning.isShowing());

        // The loop's next heartbeat, five minutes on, is answered with a warning again.
        int sent = heartbeats();
        idle(300);
        waitUntil(() -> heartbeats() > sent);
        idle(1);
        // count also includes dismissed dialogs, so 1 means the second warning answer opened no
        // new dialog.
        assertEquals(1, count(AntiWarnDialog.class));
    }

    @Test
    public void guestGetsTheRealNameNoticeWhoseLinksOpenTheirPages() throws Exception {
        newUsers("status=unverified");
        logIn("gus");
        Dialog notice = waitForDialog(GuestAuthDialog.class);
        assertEquals("实名认证", text(notice, "m4399_ope_id_atv_title"));
        // Each link's URL must carry this user's uid and access token.
        UserModel user = DeviceManager.getInstance().getUser();

        click(notice, "m4399_ope_id_atv_foreign");
        assertTrue(openedUrl().startsWith("https://my.gameportal.example/foreign?uid=" + user.uid
                + "&token=" + user.accessToken + "&client=client-local-game"));
        // openedUrl takes the next started intent, so each check must follow its own click.
        click(notice, "m4399_ope_id_tv_review");
        assertTrue(openedUrl().startsWith("https://my.gameportal.example/review?uid=" + user.uid
                + "&token=" + user.accessToken));
        click(notice, "m4399_ope_id_atv_link");
        String feedback = openedUrl();
        assertTrue(feedback, feedback.contains("my.4399.com/feedback/")
                && feedback.endsWith("&uid=" + user.uid + "&accessToken=" + user.accessToken));
    }

    @Test
    public void guestSwitchesAccountFromTheNotice() throws Exception {
        newUsers("status=unverified");
        logIn("gus");
        Dialog notice = waitForDialog(GuestAuthDialog.class);
        // This is changed before switching, so the account logged in next is let through.
        newUsers("status=adult");

        click(notice, "m4399_ope_id_ll_account");
        click(waitForDialogNamed("AgreementDialog"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "ada", "secret", PHONE);
        waitUntil(() -> "ada".equals(DeviceManager.getInstance().getUser().name));
        // The switch closes the notice 800 ms later: the clock moves while waiting.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !notice.isShowing();
        });
    }

    @Test
    public void realNameFormOpensFromTheHeartbeatAndARegisteredMinorFinishesLogin() throws Exception {
        // With step=binding, the check opens the real-name form instead of the guest notice.
        newUsers("status=unverified&step=binding");
        logIn("lily");
        Dialog form = waitForDialog(RealNameAuthDialog.class);
        assertEquals("姓名", text(form, "m4399_ope_id_tv_name"));
        assertEquals("身份证号", text(form, "m4399_ope_id_tv_identify"));
        assertFalse("login waits for the real name", status(game).contains("logged in as"));
        type(form, "m4399_ope_id_edt_name", "Li Lei");
        // A wrong check character: no under-age step, the server's refusal shows in the form.
        type(form, "m4399_ope_id_edt_identify", "110101199003071234");
        click(form, "m4399_ope_id_tv_commit");
        waitUntil(() -> text(form, "m4399_ope_id_atv_warn_tip").equals("身份证号无效。"));
        // The invalid ID never reached the under-age confirmation.
        assertEquals(0, count(ConfirmDialog.class));

        // A minor's ID asks first.
        type(form, "m4399_ope_id_edt_identify", MINOR_ID);
        click(form, "m4399_ope_id_tv_commit");
        Dialog confirm = waitForDialog(ConfirmDialog.class);
        assertEquals("未成年账号", text(confirm, "m4399_ope_id_atv_title"));
        // The negative button goes on with the minor's ID, binds it and finishes the login.
        click(confirm, "m4399_id_tv_negative");
        waitUntil(() -> status(game).contains("logged in as lily"));
        assertEquals(2, DeviceManager.getInstance().getUser().idcardState);
        // The accepted form closes 800 ms later: the clock moves while waiting.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !form.isShowing();
        });
    }

    @Test
    public void minorsIdAsksAgainAfterTheConfirmationIsCancelled() throws Exception {
        newUsers("status=unverified&step=binding");
        logIn("lily");
        Dialog form = waitForDialog(RealNameAuthDialog.class);
        type(form, "m4399_ope_id_edt_name", "Li Lei");
        type(form, "m4399_ope_id_edt_identify", MINOR_ID);
        click(form, "m4399_ope_id_tv_commit");
        Dialog confirm = waitForDialog(ConfirmDialog.class);
        // The positive button is the edit choice, which brings the form back.
        assertEquals("修改信息", text(confirm, "m4399_id_tv_positive"));
        click(confirm, "m4399_id_tv_positive");
        waitUntil(form::isShowing);

        click(form, "m4399_ope_id_tv_commit");
        // The wait ends on either a second confirmation or a bind request, so the assertions below
        // can tell which one happened.
        waitUntil(() -> count(ConfirmDialog.class) == 2 || !GameServer.received(REAL_NAME).isEmpty());
        assertEquals("nothing is bound before the confirmation", 0, GameServer.received(REAL_NAME).size());
        assertNotSame("the confirmation shows again", confirm, waitForDialog(ConfirmDialog.class));
        // The form is hidden while its confirmation shows.
        assertFalse(form.isShowing());
    }

    @Test
    public void minorsHeartbeatWithABadOrMissingSignShowsTheCheckFailedDialogWhoseRetryAsksAgain() throws Exception {
        // With sign=bad, the heartbeat's answer fails the game-time check, and login stops at the
        // failure dialog.
        newUsers("status=minor&sign=bad");
        logIn("max");
        Dialog failure = shownWith("m4399_id_tv_dialog_title", "游戏时长校验失败");
        assertFalse(status(game).contains("logged in as"));

        // The retry is answered without a sign: it fails the same way.
        post("https://apps.game-platform.example/stub/anti-user",
                "uid=" + DeviceManager.getInstance().getUser().uid + "&sign=none");
        int sent = heartbeats();
        click(failure, "m4399_id_tv_positive");
        waitUntil(() -> heartbeats() > sent);
        // The answer closes the dialog 800 ms after it arrives: the clock moves while waiting.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !failure.isShowing();
        });
        // The failure must be shown again by a new dialog, not by the old one.
        assertNotSame(failure, shownWith("m4399_id_tv_dialog_title", "游戏时长校验失败"));
    }

    /**
     * The showing dialog whose view of that id has that text.
     */
    private static Dialog shownWith(String id, String text) {
        // The array lets the lambda hand out the dialog it found.
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dismissed dialogs stay in the shown list, so only dialogs still showing are
                // searched.
                TextView view = d.isShowing() ? d.findViewById(ResourceHelper.getId(id)) : null;
                if (view != null && text.equals(view.getText().toString())) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Lets that much time pass on the main thread.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int heartbeats() {
        return GameServer.received(HEARTBEAT).size();
    }

    private static int count(Class<? extends Dialog> type) {
        int n = 0;
        // This counts every dialog of that type ever shown, including dismissed ones.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The entry URL of the page last opened over the game.
     */
    private String openedUrl() {
        // getNextStartedActivity consumes the intent, so each call sees the next page started
        // after the last call.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull("a page opens", intent);
        String url = find(intent.getExtras());
        assertNotNull(url);
        return url;
    }

    /**
     * Searches nested bundles depth first and returns the first value stored under the entry URL
     * key, or null when no bundle holds it.
     */
    private static String find(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                String url = find((Bundle) value);
                if (url != null) {
                    return url;
                }
            } else if ("HtmlFragment.KEY_ENTRY_URL".equals(key)) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    private static void type(Dialog dialog, String id, String text) {
        EditText edit = dialog.findViewById(ResourceHelper.getId(id));
        edit.setText(text);
    }
}
