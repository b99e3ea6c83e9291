package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import cn.m4399.operate.PrivacyDialog;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInitFlow;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.DeviceManager;
import floatball.FloatBall;
import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the program as a user would, from the game's start: the game stand-in, the SDK's dialogs,
 * the login page (posted as a browser would), and the server's switches for the game.
 */
public final class AccountTestKit {
    public static final String GAME_KEY = "local-game";

    private AccountTestKit() {
    }

    /**
     * A new process: the SDK's statics start over and the game's server switches are set.
     */
    public static void newProcess(String... switches) throws Exception {
        GameServer.start();
        set(SdkInitFlow.class, "initState", 0);
        set(SdkInitFlow.class, "isInited", false);
        set(AccountFlow.class, "lastLoginTime", Long.MIN_VALUE / 2);
        set(AccountFlow.class, "lastQuickLoginTime", Long.MIN_VALUE / 2);
        set(Class.forName("floatball.HideAssistDialog"), "hideEnabled", false);
        StringBuilder params = new StringBuilder("key=" + GAME_KEY
                + "&privacy=1&upgrade=0&pay=0&login_popup=1&ea=0&game_box=0&game_box_forced=0");
        for (String s : switches) {
            params.append('&').append(s);
        }
        post("https://api.sdk.example/init-switches", params.toString());
        post("https://m.4399api.com/stub/login-pages", "online=1");
        post("https://apps.game-platform.example/stub/anti-user", "status=adult");
        post("https://api.example/stub/coupons", "vip_notice=0&vip_coupons=0");
    }

    /**
     * Opens the game, agrees to the privacy terms and, on a device holding no or an older agreement
     * text, to the agreement notice, and waits until init has told the game.
     */
    public static UnityPlayerActivity startGame() {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        click(waitForDialog(PrivacyDialog.class), "m4399_id_tv_positive");
        agreeToNoticeUntilInit(game);
        return game;
    }

    /**
     * Waits until init has told the game, agreeing to the agreement notice if it comes first.
     */
    private static void agreeToNoticeUntilInit(Activity game) {
        waitUntil(() -> status(game).contains("init: ") || protocolNotice() != null);
        if (protocolNotice() != null) {
            // The notice's agree button is its negative (left) one.
            click(protocolNotice(), "m4399_id_tv_negative");
            waitUntil(() -> status(game).contains("init: "));
        }
    }

    /**
     * The agreement notice of init (a private class, known by its name), when it shows.
     */
    private static Dialog protocolNotice() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getClass().getSimpleName().equals("ProtocolDialog") && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /**
     * The login prompt's button, then the agreement dialog's answer (positive: agree).
     */
    public static Dialog agreementFromPrompt(String promptTitle) {
        Dialog prompt = loginPrompt();
        assertEquals(promptTitle, text(prompt, "m4399_id_tv_dialog_title"));
        click(prompt, "m4399_id_tv_positive");
        return waitForDialog(AgreementDialog.class);
    }

    /**
     * Logs a user in from the login prompt, through the agreement and the login page, and waits
     * until the game is told.
     */
    public static void logInFromPrompt(Activity game, String name, String phone) throws Exception {
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), name, "secret", phone);
        waitUntil(() -> status(game).contains("logged in as " + name));
    }

    /**
     * The login prompt, which comes up after init has told the game, once its texts have loaded.
     */
    public static Dialog loginPrompt() {
        return waitForDialogNamed("InterceptDialog");
    }

    /**
     * The next page the SDK opened over the game, created as Android would.
     */
    public static OperateActivity openedPage(Activity game) {
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    /**
     * Posts the login form of the page's entry URL, as the page would, and hands the URL it
     * redirects to (the OAuth callback) to the web view.
     */
    public static void logInOnPage(OperateActivity page, String name, String password, String phone) throws Exception {
        WebView webView = page.findViewById(ResourceHelper.getId("m4399_native_webview"));
        String entry = shadowOf(webView).getLastLoadedUrl();
        String callback = post(entry, "username=" + enc(name) + "&password=" + enc(password)
                + (phone == null ? "" : "&phone=" + phone));
        assertNotNull("the login page redirects to the OAuth callback", callback);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
    }

    /**
     * A form post without following redirects; answers the Location header.
     */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        return location;
    }

    /**
     * Taps the float ball that shows over the game, as a player would, and waits for the user
     * center it opens.
     */
    public static Dialog openUserCenter() {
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
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
            ball[0].dispatchTouchEvent(e);
            e.recycle();
        }
        return waitForDialog(UserCenterDialog.class);
    }

    /**
     * The game's button that calls the SDK's account-center entry.
     */
    public static void clickAccountButton(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String status(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    public static String text(Dialog dialog, String id) {
        TextView view = dialog.findViewById(ResourceHelper.getId(id));
        assertNotNull(id, view);
        return view.getText().toString();
    }

    public static void click(Dialog dialog, String id) {
        View view = dialog.findViewById(ResourceHelper.getId(id));
        assertNotNull(id, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static Dialog waitForDialog(final Class<? extends Dialog> type) {
        return waitForDialog(type::isInstance);
    }

    /**
     * A dialog the test can't name by type (a private class), known by its class's simple name.
     */
    public static Dialog waitForDialogNamed(String simpleName) {
        return waitForDialog(d -> d.getClass().getSimpleName().equals(simpleName));
    }

    private static Dialog waitForDialog(java.util.function.Predicate<Dialog> kind) {
        Dialog[] found = {null};
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (kind.test(d) && d.isShowing()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Runs the main looper until the condition holds; requests answer on other threads.
     */
    public static void waitUntil(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
            throw new AssertionError("condition not met in time");
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String savedUid() {
        return DeviceManager.getInstance().getUser().uid;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
