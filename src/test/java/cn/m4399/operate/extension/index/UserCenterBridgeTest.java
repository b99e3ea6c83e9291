package cn.m4399.operate.extension.index;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.dialog2.ViceDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.QuestionInputFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import dialog.ImageDialog;
import org.robolectric.shadows.ShadowToast;
import cn.m4399.operate.ResourceHelper;

/**
 * The user center from the game's account-center button, with a logged-in user; the page's part
 * is played by direct calls to its bridge, as the page's script would make them.
 */
@RunWith(ProcessPerTest.class)
public class UserCenterBridgeTest {
    private UnityPlayerActivity game;
    private Dialog center;
    private UserCenterJsInterface page;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
        logInFromPrompt(game, "dora", "13800000011");

        ViewGroup content = game.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        center = waitForDialog(UserCenterDialog2.class);
        page = (UserCenterJsInterface) shadowOf(webViewOf(center)).getJavascriptInterface("opeNativeApi");
    }

    @Test
    public void opensWithTheUsersPageAndAnswersItsQuestions() throws Exception {
        assertTrue(shadowOf(webViewOf(center)).getLastLoadedUrl().contains("user-center.html?game_key=" + GAME_KEY));
        assertEquals("dora", new JSONObject(page.user()).getString("name"));
        assertEquals(GAME_KEY, new JSONObject(page.game()).getString("key"));
        assertTrue(new JSONObject(page.device()).has("model"));
        assertTrue(new JSONObject(page.sdk()).has("versionName"));

        page.hideWindow();
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void openNewWindowShowsTheSideWindowAndCloseNewWindowClosesIt() throws Exception {
        String url = "https://m.api.example/openapiv2/complaint.html?type=side";
        page.openNewWindow(new JSONObject().put("title", "Side").put("url", url)
                .put("showNavigationBar", true).put("closeVisibility", true).toString());
        Dialog side = waitForDialog(ViceDialog.class);
        assertEquals(url, shadowOf(webViewOf(side)).getLastLoadedUrl());

        page.closeNewWindow();
        waitUntil(() -> !side.isShowing());
        assertTrue(center.isShowing());
    }

    @Test
    public void viewersAndSettingsOpenFromThePage() {
        page.openFullscreenImg("https://m.api.example/picture.png");
        assertTrue(waitForDialog(ImageDialog.class).isShowing());

        page.actionSettings();
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void accountPagesOpenTheirUrlsAndABoundPhoneRefreshesThePage() {
        String bind = "https://m.api.example/openapiv2/complaint.html?type=bind-phone";
        page.bindPhoneClick(bind, "Bind phone", false);
        BindPhoneDialog phone = (BindPhoneDialog) waitForDialog(BindPhoneDialog.class);
        assertEquals(bind, shadowOf(webViewOf(phone)).getLastLoadedUrl());
        phone.onResult(1, "bound");
        waitUntil(() -> !phone.isShowing());
        assertEquals("javascript:window.opeApi.personalSettingLayoutRefresh();",
                shadowOf(webViewOf(center)).getLastLoadedUrl());

        String cancel = "https://m.api.example/openapiv2/complaint.html?type=cancel";
        page.cancelAccountClick(cancel, "Cancel account", false);
        assertEquals(cancel, shadowOf(webViewOf(waitForDialog(CancelAccountHtmlDialog.class))).getLastLoadedUrl());

        String idCard = "https://m.api.example/openapiv2/complaint.html?type=id-card";
        page.bindIdCardClick(idCard, "ID card");
        OperateActivity idPage = openedPage(game);
        assertEquals(idCard, shadowOf((WebView) idPage.findViewById(
                ResourceHelper.getId("m4399_native_webview"))).getLastLoadedUrl());
    }

    @Test
    public void logoutAfterConfirmingTellsTheGame() {
        page.logoutClick();
        click(waitForDialog(MessageDialog.class), "m4399_id_tv_positive");
        waitUntil(() -> status(game).contains("logout"));
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void kickOutShowsItsMessageAndLogsOut() throws Exception {
        page.kickOut(new JSONObject().put("toast", "signed in elsewhere").toString());
        waitUntil(() -> status(game).contains("logout"));
        assertEquals("signed in elsewhere", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void syncKeepsTheUsersDelays() throws Exception {
        JSONObject answer = new JSONObject(page.sync("{\"coupon\":30}"));
        assertEquals(30, answer.getInt("coupon"));
        assertEquals(30, new JSONObject(page.sync("{\"notice\":5}")).getInt("coupon"));
    }

    @Test
    public void serviceClickOpensTheChatPageWhenItsUrlSaysSoOtherwiseTheQuestionPage() throws Exception {
        String service = "https://m.sdkapi.example/openapiv2/customer.html";
        page.serviceClick(new JSONObject().put("serviceUrl", service)
                .put("config", new JSONObject().put("title", "Service").put("orientation", "1")).toString());
        assertTrue(openedPage(game).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CustomerServiceFragment54));

        page.serviceClick(new JSONObject().put("serviceUrl", service).toString());
        OperateActivity questions = openedPage(game);
        assertTrue(questions.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof QuestionInputFragment));
        assertTrue(shadowOf((WebView) questions.findViewById(ResourceHelper.getId("m4399_native_webview")))
                .getLastLoadedUrl().startsWith(service));
    }

    @Test
    public void performActionCloseClosesTheUserCenter() throws Exception {
        page.performAction(new JSONObject().put("action", "close").toString());
        waitUntil(() -> !center.isShowing());
    }

    private static WebView webViewOf(Dialog dialog) {
        return dialog.findViewById(ResourceHelper.getId("m4399_native_webview"));
    }
}
