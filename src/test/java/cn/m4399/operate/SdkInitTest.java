/*
 * Starts the game activity under Robolectric and checks SDK init through its dialogs, its report
 * to the game and the requests GameServer records. ProcessPerTest gives each test its own JVM.
 * resetInit clears SdkInitFlow's init flags before each test, and again mid-test to play a second
 * start in the same process. Counts of received requests taken before and after a step show
 * whether that step reached the server.
 */
package cn.m4399.operate;

import static cn.m4399.operate.account.AccountTestKit.click;
import static cn.m4399.operate.account.AccountTestKit.status;
import static cn.m4399.operate.account.AccountTestKit.text;
import static cn.m4399.operate.account.AccountTestKit.waitForDialog;
import static cn.m4399.operate.account.AccountTestKit.waitForDialogNamed;
import static cn.m4399.operate.account.AccountTestKit.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dialog.NetworkErrorDialog;
import gameserver.GameServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Init as the game starts it: the game stand-in calls StartupChecks.startInit on create.
 */
@RunWith(ProcessPerTest.class)
public class SdkInitTest {

    /**
     * Under ProcessPerTest each JVM runs one test, so the server starts once per test.
     */
    @BeforeClass
    public static void startServer() {
        GameServer.start();
    }

    @Before
    public void resetInit() throws Exception {
        // The SDK's statics outlive an activity, as in one process; each test starts a new process.
        SdkInitFlow.initState = 0;
        // isInited is set through reflection. Without this reset, a start after a finished init
        // only gets the stored result, as the end of repeatedInitRepeatsStoredResult shows.
        Field setup = SdkInitFlow.class.getDeclaredField("isInited");
        setup.setAccessible(true);
        setup.setBoolean(null, false);
        outage(false);
    }

    @Test
    public void initShowsServerPrivacyThenTheAgreementNoticeWhichALaterStartDoesNotAskAgain() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // The privacy terms come first, and init is not done while they are open.
        Dialog privacy = waitForDialog(PrivacyDialog.class);
        assertEquals("《local-game》隐私政策", text(privacy, "m4399_id_tv_dialog_title"));
        assertTrue(text(privacy, "m4399_component_tv_message").startsWith("local-game 如何使用设备 "));
        assertFalse(StartupChecks.isInited());

        // A new device holds no agreement text: the server's notice, agreed to.
        click(privacy, "m4399_id_tv_positive");
        // The agreement notice's class isn't visible here, so it is found by its simple name.
        Dialog notice = waitForDialogNamed("ProtocolDialog");
        // On this notice the positive button is the refusing one, and the negative button agrees.
        assertEquals("不同意", text(notice, "m4399_id_tv_positive"));
        click(notice, "m4399_id_tv_negative");
        waitUntil(() -> status(game).contains("init: not logged in"));
        // The agreed text is read back from the protocol parameter that the agree request carried.
        waitUntil(() -> agreed().contains("《local-game》用户协议"));
        assertTrue(StartupChecks.isInited());

        // The next start holds the agreed text: no notice is asked for.
        int asked = GameServer.received("/openapiv2/protocol-notice.html").size();
        // Clears the init flags without a new process, so the agreement text stored by the first
        // start is still there for the second.
        resetInit();
        UnityPlayerActivity next = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        click(waitForDialog(PrivacyDialog.class), "m4399_id_tv_positive");
        waitUntil(() -> status(next).contains("init: not logged in"));
        assertEquals(asked, GameServer.received("/openapiv2/protocol-notice.html").size());
    }

    @Test
    public void refusingTheAgreementNoticeStillReportsInitWithoutAgreeingAndTheNextStartAsksAgain() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        click(waitForDialog(PrivacyDialog.class), "m4399_id_tv_positive");

        Dialog notice = waitForDialogNamed("ProtocolDialog");
        // Positive refuses: the notice closes, init still reports to the game, and nothing is
        // posted as agreed.
        click(notice, "m4399_id_tv_positive");
        assertFalse(notice.isShowing());
        waitUntil(() -> status(game).contains("init: not logged in"));
        assertTrue(agreed().isEmpty());

        resetInit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        click(waitForDialog(PrivacyDialog.class), "m4399_id_tv_positive");
        // A distinct dialog instance proves that the notice was asked for again.
        assertTrue(waitForDialogNamed("ProtocolDialog") != notice);
    }

    @Test
    public void serverDownOffersRetryThatCarriesOnOnceItIsBack() throws Exception {
        // With the init endpoints down, the start shows the network error dialog instead of the
        // privacy terms.
        outage(true);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Dialog retry = waitForDialog(NetworkErrorDialog.class);

        // The endpoints come back before retry is tapped, so the retried init reaches the privacy
        // terms.
        outage(false);
        click(retry, "m4399_id_tv_positive");
        waitForDialog(PrivacyDialog.class);
        assertFalse(retry.isShowing());
    }

    @Test
    public void quitOnServerFailureEndsGame() throws Exception {
        outage(true);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Dialog retry = waitForDialog(NetworkErrorDialog.class);

        // Negative quits. The looper is idled before checking that the activity is finishing and
        // that the game still got a not-logged-in init report.
        click(retry, "m4399_id_tv_negative");
        ShadowLooper.idleMainLooper();
        assertTrue(game.get().isFinishing());
        assertTrue(status(game.get()).contains("init: not logged in"));
    }

    @Test
    public void repeatedInitRepeatsStoredResultAndInitInProgressRefusesCalls() {
        // These are the conf-init requests before this test's start; each init that reaches the
        // server adds one.
        int inits = GameServer.received("/openapiv2/conf-init.html").size();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The game calls again while its first init runs: refused, the running init goes on.
        List<String> results = new ArrayList<>();
        // This call is made while the first init waits on its dialogs. This listener still ends
        // with one result, and the server sees one conf-init request.
        StartupChecks.startInit(game, config("local-game"), listener(results));

        click(waitForDialog(PrivacyDialog.class), "m4399_id_tv_positive");
        click(waitForDialogNamed("ProtocolDialog"), "m4399_id_tv_negative");
        waitUntil(() -> !results.isEmpty());
        assertEquals("[init false]", results.toString());
        assertEquals(inits + 1, GameServer.received("/openapiv2/conf-init.html").size());

        // A new game activity with the same key only gets the stored result.
        UnityPlayerActivity again = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // There is no resetInit here, so the second activity gets the stored result without
        // another conf-init request.
        ShadowLooper.idleMainLooper();
        assertTrue(status(again).contains("init: not logged in"));
        assertEquals(inits + 1, GameServer.received("/openapiv2/conf-init.html").size());
    }

    @Test
    public void emptyGameKeyOrFinishingActivityIsRefusedWithItsLogLine() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();

        // The empty key and then the finishing activity are each refused with a log line only.
        StartupChecks.startInit(game, config(""), listener(results));
        assertTrue(logged("String OpeConfig.mGameKey cannot be empty"));

        game.finish();
        StartupChecks.startInit(game, config("local-game"), listener(results));
        assertTrue(logged("Activity cannot be null or isFinishing"));

        // After queued work runs, initState is still 0, and the SDK logs that it is not inited.
        ShadowLooper.idleMainLooper();
        assertEquals(0, SdkInitFlow.initState);
        assertFalse(StartupChecks.isInited());
        assertTrue(logged("operate not inited"));
    }

    private static OperateConfig config(String key) {
        return new OperateConfig.OperateConfigBuilder(org.robolectric.RuntimeEnvironment.getApplication())
                .setGameKey(key).build();
    }

    /**
     * Records each callback in call order as a short string; for example, init with isLogin false
     * becomes "init false".
     */
    private static OperateCore.OnInitGlobalListener listener(final List<String> results) {
        return new OperateCore.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, UserInfo user) {
                results.add("init " + isLogin);
            }

            @Override
            public void onLoginFinished(boolean isSwitch, UserInfo user) {
                results.add("login");
            }

            @Override
            public void onUserAccountLogout(boolean isSwitch) {
                results.add("logout");
            }
        };
    }

    /**
     * The agreement texts the server was told the user agreed to.
     */
    private static List<String> agreed() {
        List<String> texts = new ArrayList<>();
        for (Map<String, String> request : GameServer.received("/openapiv2/protocol-agree.html")) {
            texts.add(request.get("protocol"));
        }
        return texts;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts or ends an outage of the init endpoints of the server stand-in.
     */
    private static void outage(boolean on) throws Exception {
        // The control request is a POST whose on value is 1 to start an outage and 0 to end it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.sdk.example/init-outage?on=" + (on ? 1 : 0))
                .openConnection();
        connection.setRequestMethod("POST");
        // Any status but 200 fails the test at once, rather than letting it run against endpoints
        // in the wrong state.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
