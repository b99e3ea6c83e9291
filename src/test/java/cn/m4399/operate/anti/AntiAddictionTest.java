package cn.m4399.operate.anti;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PrivacyDialog;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.AccountTestKit;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import gameserver.GameServer;
import model.Result;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Anti-addiction and real name, from a logged-in user: the game starts, init loads the remote
 * config (which starts the manager), and the user is checked as login checks it.
 */
@RunWith(ProcessPerTest.class)
public class AntiAddictionTest {
    private static final String HEARTBEAT = "/online/heartbeat";
    private static final String ADULT_ID = "110101199003071233";
    private static final String MINOR_ID = "11010120150307123X";
    private static int nextUid = 30001;

    private UnityPlayerActivity game;
    private UserModel user;
    private final List<Result<AccountResult>> results = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        newProcess("login_popup=0");
        game = AccountTestKit.startGame();
    }

    /**
     * A user logged in through the login page, whom the anti-addiction server knows with these
     * settings: login checks the user as it does for any login.
     */
    private void logInOnThePage(String name, String settings) throws Exception {
        post("https://apps.game-platform.example/stub/anti-user", settings);
        AccountFlow.login(game, 10, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
        click(waitForDialogNamed("AgreementDialog"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), name, "secret", null);
        waitUntil(() -> DeviceManager.getInstance().getUser().isValid());
        user = DeviceManager.getInstance().getUser();
    }

    /**
     * A user logged in as login leaves it; the server knows the user with these settings.
     */
    private void logIn(String token, String settings) throws Exception {
        user = new UserModel();
        user.uid = String.valueOf(nextUid++);
        user.state = "st-" + user.uid;
        user.accessToken = token;
        post("https://apps.game-platform.example/stub/anti-user",
                "uid=" + user.uid + "&state=" + user.state + "&" + settings);
        DeviceManager.getInstance().setUser(user);
        AntiAddictionManager manager = DeviceManager.getInstance().getAntiAddiction();
        manager.setEnabled(false);
        manager.checkUser(user, new Callback<AccountResult>() {
            @Override
            public void onResult(Result<AccountResult> result) {
                results.add(result);
            }
        });
        waitUntil(() -> !results.isEmpty());
    }

    @Test
    public void adultUserIsLetThroughAndNoMoreHeartbeatsAreSent() throws Exception {
        logIn("tok", "status=adult");
        assertEquals(100, results.get(0).getCode());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue("nothing shows", shown == null || !shown.isShowing() || shown instanceof PrivacyDialog);

        int sent = heartbeats();
        idle(900);
        assertEquals("an adult's loop stops", sent, heartbeats());
    }

    @Test
    public void minorNearTheLimitSeesTheCountdownThenTheServerIsAskedAgain() throws Exception {
        logInOnThePage("mia", "status=minor&limit=100&played=60");
        Dialog limit = waitForDialog(AntiAddictionDialog.class);
        assertEquals("Play time ends in 0:40", text(limit, "m4399_ope_id_atv_title"));

        idle(5);
        assertEquals("Play time ends in 0:35", text(limit, "m4399_ope_id_atv_title"));

        int sent = heartbeats();
        idle(36);
        waitUntil(() -> heartbeats() > sent);
        // The answer closes the dialog 800 ms after it arrives: the clock moves while waiting.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !limit.isShowing();
        });
        // Time is up on the server too: it answers with the blocking window.
        Dialog over = waitForDialog(AntiAddictionDialog.class);
        assertEquals("Play time is over for today", text(over, "m4399_ope_id_atv_title"));
    }

    @Test
    public void serverTipShowsTheBannerWithItsCountdownAndItsLinkActs() throws Exception {
        logIn("tok", "status=minor&limit=3600&played=0");
        assertEquals(201, results.get(0).getCode());
        ShadowLooper.idleMainLooper();
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(banner);
        assertTrue(banner.isShowing());
        View content = banner.getContentView();
        TextView countdown = content.findViewById(ResourceHelper.getId("m4399_ope_id_tv_countdown"));
        assertEquals("Closes in 5s", countdown.getText().toString());
        // The banner is attached, and its countdown started, on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Closes in 3s", countdown.getText().toString());

        TextView text = content.findViewById(ResourceHelper.getId("m4399_ope_id_atv_content"));
        assertTrue(text.getText().toString().contains("60 minutes are left."));
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        ShadowLooper.idleMainLooper();
        assertNotNull("the link opens the feedback page", shadowOf(game).getNextStartedActivity());

        idle(4);
        assertFalse("the banner goes when its countdown ends", banner.isShowing());
    }

    @Test
    public void warningShowsOnlyOnce() throws Exception {
        logIn("tok", "status=minor&limit=3600&played=3300");
        assertEquals(202, results.get(0).getCode());
        Dialog warning = waitForDialog(AntiWarnDialog.class);
        assertEquals("Play time reminder", text(warning, "m4399_ope_id_atv_title"));
        click(warning, "m4399_id_tv_positive");
        idle(1);
        assertFalse(warning.isShowing());

        int sent = heartbeats();
        DeviceManager.getInstance().getAntiAddiction().refreshState();
        waitUntil(() -> heartbeats() > sent);
        idle(1);
        assertEquals(1, count(AntiWarnDialog.class));
    }

    @Test
    public void guestGetsTheRealNameNoticeWhoseLinksOpenTheirPages() throws Exception {
        logIn("tok-g", "status=unverified");
        Dialog notice = waitForDialog(GuestAuthDialog.class);
        assertEquals("Real-name registration", text(notice, "m4399_ope_id_atv_title"));

        click(notice, "m4399_ope_id_atv_foreign");
        assertTrue(openedUrl().startsWith("https://my.gameportal.example/foreign?uid=" + user.uid + "&token=tok-g&client=client-local-game"));
        click(notice, "m4399_ope_id_tv_review");
        assertTrue(openedUrl().startsWith("https://my.gameportal.example/review?uid=" + user.uid + "&token=tok-g"));
        click(notice, "m4399_ope_id_atv_link");
        String feedback = openedUrl();
        assertTrue(feedback, feedback.contains("my.4399.com/feedback/") && feedback.endsWith("&uid=" + user.uid + "&accessToken=tok-g"));
    }

    @Test
    public void realNameFormRefusesBadIdsConfirmsMinorsAndBindsGoodIds() throws Exception {
        logIn("tok", "status=unverified");
        ShadowLooper.idleMainLooper();

        RealNameFlow.showRealNameDialog(game);
        Dialog form = waitForDialog(RealNameAuthDialog.class);
        type(form, "m4399_ope_id_edt_name", "Li Lei");
        // A wrong check character: no under-age step, the server's refusal shows in the form.
        type(form, "m4399_ope_id_edt_identify", "110101199003071234");
        click(form, "m4399_ope_id_tv_commit");
        waitUntil(() -> text(form, "m4399_ope_id_atv_warn_tip").equals("The ID number is not valid."));
        assertEquals(0, count(ConfirmDialog.class));

        // A minor's ID asks first.
        type(form, "m4399_ope_id_edt_identify", MINOR_ID);
        click(form, "m4399_ope_id_tv_commit");
        Dialog confirm = waitForDialog(ConfirmDialog.class);
        assertEquals("Under-age account", text(confirm, "m4399_ope_id_atv_title"));
        int sent = heartbeats();
        click(confirm, "m4399_id_tv_negative");
        waitUntil(() -> user.idcardState == 2);
        waitUntil(() -> heartbeats() > sent);
        waitUntil(() -> !form.isShowing());
    }

    @Test
    public void adultIdIsSubmittedAndTheManagerRefreshes() throws Exception {
        logInOnThePage("hana", "status=unverified");
        RealNameFlow.showRealNameDialog(game);
        Dialog form = waitForDialog(RealNameAuthDialog.class);
        type(form, "m4399_ope_id_edt_name", "Han Meimei");
        type(form, "m4399_ope_id_edt_identify", ADULT_ID);
        int sent = heartbeats();
        click(form, "m4399_ope_id_tv_commit");
        waitUntil(() -> user.idcardState == 1 && user.idChecked);
        waitUntil(() -> heartbeats() > sent);
        waitUntil(() -> !form.isShowing());
        assertEquals(0, count(ConfirmDialog.class));
    }

    @Test
    public void badOrMissingSignIsAnErrorThatOffersRetry() throws Exception {
        for (String sign : new String[]{"bad", "none"}) {
            results.clear();
            logIn("tok", "status=adult&sign=" + sign);
            assertEquals(sign, 3, results.get(0).getCode());
            Dialog failure = shownWith("m4399_id_tv_dialog_title", "Play time check failed");
            int sent = heartbeats();
            click(failure, "m4399_id_tv_positive");
            waitUntil(() -> heartbeats() > sent);
            idle(1);
            failure.dismiss();
            idle(1);
        }
    }

    @Test
    public void code401ShowsTheQuitDialogWhichEndsTheGame() throws Exception {
        logIn("", "status=minor");
        assertEquals(401, results.get(0).getCode());
        Dialog quit = shownWith("m4399_component_tv_message", ResourceHelper.getString("m4399_ope_anti_params_error"));
        click(quit, "m4399_id_tv_positive");
        assertTrue(game.isFinishing());
    }

    /**
     * The showing dialog whose view of that id has that text.
     */
    private static Dialog shownWith(String id, String text) {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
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
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull("a page opens", intent);
        String url = find(intent.getExtras());
        assertNotNull(url);
        return url;
    }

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
