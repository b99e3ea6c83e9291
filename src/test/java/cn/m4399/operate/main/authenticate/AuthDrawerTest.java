/*
 * Exercises the authentication drawer started through the user center bridge's authenticate call.
 * Each test logs in, opens the user center and reads answers from the center web view's last
 * loaded URL, which holds a javascript: call to the named callback. The ID-card test sets the
 * stub's status for the user's state, follows the drawer to an activity, posts forms to that page
 * and then sends the page's success message. The phone test reports a bound phone, then skips a
 * second drawer and checks that a later request is answered again without another flex-index
 * request.
 */
package cn.m4399.operate.main.authenticate;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.DeviceManager;
import gameserver.GameServer;

/**
 * The authentication drawer as the user center's page starts it (its JS "authenticate"): the
 * server's status gives the result code the page gets back; the phone step opens and reports; the
 * ID-card step's page binds the real name the user enters, and the step passes.
 */
@RunWith(ProcessPerTest.class)
public class AuthDrawerTest {
    private UnityPlayerActivity game;
    private WebView centerView;
    private UserCenterJsInterface page;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
        logInFromPrompt(game, "faye", "13800000021");
        centerView = openUserCenter().findViewById(ResourceHelper.getId("m4399_native_webview"));
        page = (UserCenterJsInterface) shadowOf(centerView).getJavascriptInterface("opeNativeApi");
    }

    /** What the SDK last told the page's callback "onAuth". */
    private String answered() {
        // Only the last load is visible, so a later load hides an earlier answer; any URL that is
        // not an onAuth call reads as empty.
        String url = shadowOf(centerView).getLastLoadedUrl();
        return url.startsWith("javascript:window.onAuth(") ? url : "";
    }

    /** Posts the page's form to its own address, as the page's browser would; answers the page it gets. */
    private static String submit(String pageUrl, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above are read from the error stream, so a rejected form's message can
        // still be checked.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The "\\A" delimiter makes the whole body one token; an empty body yields an empty
        // string.
        try (Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }

    @Test
    public void idCardStepBindsTheRealNameFormAndPasses() throws Exception {
        // Set before authenticate so the drawer's main button leads to the ID-card step for this
        // user's state.
        post("https://m.api.example/stub/auth-status?state=" + DeviceManager.getInstance().getUser().state,
                "{\"status\":0,\"type\":\"idcard\"}");
        page.authenticate("onAuth");
        Dialog drawer = waitForDialog(LogicDialog.class);
        click(drawer, "m4399_ope_auth_logic_main_btn");
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        // Robolectric only records the started intent, so the ID page activity is built from it
        // and set up by hand.
        ActivityController<OperateActivity> idPage =
                Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        WebView idView = idPage.get().findViewById(ResourceHelper.getId("m4399_native_webview"));
        String link = shadowOf(idView).getLastLoadedUrl();
        assertTrue(link.contains("step=idcard"));

        String name = "real_name=" + URLEncoder.encode("张三", "UTF-8");
        // The two ID numbers differ only in their last character; the first is expected to be
        // refused with an error page, the second accepted.
        assertTrue(submit(link, name + "&id_number=110105194912310021").contains("身份证号无效"));
        assertTrue(submit(link, name + "&id_number=11010519491231002X").contains("认证成功"));
        // The user center's page hears of the refreshed user right after the step's answer (an
        // observer added later is told first), so the answer is read when the change arrives.
        List<String> answers = new ArrayList<>();
        DeviceManager.getInstance().addObserver((o, user) -> answers.add(answered()));
        ((BindIdCardFragment) shadowOf(idView).getJavascriptInterface("AppBridge")).send("{\"params\":{\"ok\":\"1\"}}");
        assertTrue(idPage.get().isFinishing());
        // Drives the activity through the rest of its lifecycle before waiting for the answer.
        idPage.pause().stop().destroy();
        waitUntil(() -> !answers.isEmpty());
        // A passed step answers code 50, sets validateState to 1 and closes the drawer.
        assertEquals("javascript:window.onAuth(50,'认证已通过');", answers.get(0));
        assertEquals(1, DeviceManager.getInstance().getUser().validateState);
        assertFalse(drawer.isShowing());
    }

    @Test
    public void phoneStepReportsBackAndSkipIsRemembered() throws Exception {
        // No status is posted here; the drawer's main button is expected to open the phone step.
        page.authenticate("onAuth");
        Dialog drawer = waitForDialog(LogicDialog.class);
        click(drawer, "m4399_ope_auth_logic_main_btn");
        Dialog phone = waitForDialog(PhoneAuthDialog.class);
        WebView phoneView = phone.findViewById(ResourceHelper.getId("m4399_native_webview"));
        assertTrue(shadowOf(phoneView).getLastLoadedUrl().contains("step=phone"));
        ((PhoneAuthDialog.JsInterface) shadowOf(phoneView).getJavascriptInterface("bindPhoneCallback"))
                .onResult(2, "bound");
        waitUntil(() -> answered().startsWith("javascript:window.onAuth(50,"));
        assertEquals(2, DeviceManager.getInstance().getUser().phoneBound);

        page.authenticate("onAuth");
        waitUntil(() -> !drawer.isShowing());
        Dialog again = waitForDialog(LogicDialog.class);
        click(again, "m4399_ope_auth_logic_skip_btn");
        // Skip answers 53 and closes the drawer.
        waitUntil(() -> answered().startsWith("javascript:window.onAuth(53,"));
        assertFalse(again.isShowing());
        // The flex-index request count is taken before the third call so it can be compared
        // afterwards.
        int requests = GameServer.received("/openapiv2/flex-index.html").size();
        page.authenticate("onAuth2");
        waitUntil(() -> shadowOf(centerView).getLastLoadedUrl().startsWith("javascript:window.onAuth2(53,"));
        // The third call, to a new callback, answers 53 again with no further flex-index request,
        // so the skip is kept on the client.
        assertEquals(requests, GameServer.received("/openapiv2/flex-index.html").size());
    }
}
