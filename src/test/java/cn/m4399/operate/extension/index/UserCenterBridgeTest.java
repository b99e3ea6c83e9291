/*
 * Drives the user center dialog end to end under Robolectric by calling the JavaScript interface
 * registered as "opeNativeApi" directly. Each test checks the dialog, activity, toast, server
 * request, status text or script URL that one bridge call, or one link passed to LinkHandler,
 * produces. Most results arrive through posted work, so the tests wait with waitUntil,
 * waitForDialog and openedPage instead of checking at once. The two webViewOf helpers find the web
 * view by the same resource id in either a dialog or an activity.
 */
package cn.m4399.operate.extension.index;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.webkit.WebView;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.dialog2.ChangePasswordDialog;
import app.dialog2.ViceDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.CustomerServiceJs;
import cn.m4399.operate.extension.ics.QuestionInputFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import dialog.ImageDialog;
import dialog.LinkHandler;
import dialog.SupportFragment;
import dialog.VideoDialog;
import gameserver.GameServer;
import verify.PopupDialog;
import org.robolectric.shadows.ShadowToast;
import cn.m4399.operate.ResourceHelper;

/**
 * The user center from a tap on the float ball, with a logged-in user; the page's part
 * is played by direct calls to its bridge, as the page's script would make them.
 */
@RunWith(ProcessPerTest.class)
public class UserCenterBridgeTest {
    /**
     * Set in setUp before every test: the game activity, the shown user center dialog and the
     * bridge object the page's script would call.
     */
    private UnityPlayerActivity game;
    private Dialog center;
    private UserCenterJsInterface page;

    @Before
    public void setUp() throws Exception {
        // The order matters: the game must be running before the login prompt, and a user must be
        // logged in before the user center is opened.
        newProcess();
        game = startGame();
        logInFromPrompt(game, "dora", "13800000011");

        center = openUserCenter();
        // The bridge is fetched from the web view's shadow by the name it was registered under;
        // the cast fails if some other object is registered under that name.
        page = (UserCenterJsInterface) shadowOf(webViewOf(center)).getJavascriptInterface("opeNativeApi");
    }

    @Test
    public void opensWithTheUsersPageAndAnswersItsQuestions() throws Exception {
        // The test expects the loaded URL to carry the game key in its query string.
        assertTrue(shadowOf(webViewOf(center)).getLastLoadedUrl().contains("user-center.html?game_key=" + GAME_KEY));
        // Each answer is a JSON string; only one field of each is checked here.
        assertEquals("dora", new JSONObject(page.user()).getString("name"));
        assertEquals(GAME_KEY, new JSONObject(page.game()).getString("key"));
        assertTrue(new JSONObject(page.device()).has("model"));
        assertTrue(new JSONObject(page.sdk()).has("versionName"));

        // The dialog is dismissed through posted work, so the test polls instead of asserting at
        // once.
        page.hideWindow();
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void openNewWindowShowsTheSideWindowAndCloseNewWindowClosesIt() throws Exception {
        String url = "https://m.api.example/openapiv2/complaint.html?type=side";
        // openNewWindow takes one JSON string holding the title, the URL and display flags; the
        // side window is expected to load exactly that URL.
        page.openNewWindow(new JSONObject().put("title", "Side").put("url", url)
                .put("showNavigationBar", true).put("closeVisibility", true).toString());
        Dialog side = waitForDialog(ViceDialog.class);
        assertEquals(url, shadowOf(webViewOf(side)).getLastLoadedUrl());

        // closeNewWindow closes only the side window; the user center underneath stays shown.
        page.closeNewWindow();
        waitUntil(() -> !side.isShowing());
        assertTrue(center.isShowing());
    }

    @Test
    public void viewersAndSettingsOpenFromThePage() {
        page.openFullscreenImg("https://m.api.example/picture.png");
        assertTrue(waitForDialog(ImageDialog.class).isShowing());

        page.actionSettings();
        // peekNextStartedActivity polls without consuming the recorded intent;
        // getNextStartedActivity then takes it to read its action.
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void accountPagesOpenTheirUrlsAndABoundPhoneRefreshesThePage() {
        String bind = "https://m.api.example/openapiv2/complaint.html?type=bind-phone";
        page.bindPhoneClick(bind, "Bind phone", false);
        BindPhoneDialog phone = (BindPhoneDialog) waitForDialog(BindPhoneDialog.class);
        assertEquals(bind, shadowOf(webViewOf(phone)).getLastLoadedUrl());
        // A result code of 1 is treated here as a bound phone: the dialog closes and the center's
        // web view is expected to load the refresh script as a javascript: URL.
        phone.onResult(1, "bound");
        waitUntil(() -> !phone.isShowing());
        assertEquals("javascript:window.opeApi.personalSettingLayoutRefresh();",
                shadowOf(webViewOf(center)).getLastLoadedUrl());

        String cancel = "https://m.api.example/openapiv2/complaint.html?type=cancel";
        page.cancelAccountClick(cancel, "Cancel account", false);
        assertEquals(cancel, shadowOf(webViewOf(waitForDialog(CancelAccountHtmlDialog.class))).getLastLoadedUrl());

        String idCard = "https://m.api.example/openapiv2/complaint.html?type=id-card";
        // Unlike the two calls above, bindIdCardClick opens an activity rather than a dialog, so
        // its web view is looked up in that activity.
        page.bindIdCardClick(idCard, "ID card");
        OperateActivity idPage = openedPage(game);
        assertEquals(idCard, shadowOf((WebView) idPage.findViewById(
                ResourceHelper.getId("m4399_native_webview"))).getLastLoadedUrl());
    }

    @Test
    public void logoutAfterConfirmingTellsTheGame() {
        // Logout waits for confirmation: only the positive button of the message dialog lets the
        // game see the logout and closes the center.
        page.logoutClick();
        click(waitForDialog(MessageDialog.class), "m4399_id_tv_positive");
        waitUntil(() -> status(game).contains("logout"));
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void kickOutShowsItsMessageAndLogsOut() throws Exception {
        // kickOut takes JSON with a "toast" field; no dialog is clicked, so it logs out without
        // asking and shows that text as a toast.
        page.kickOut(new JSONObject().put("toast", "signed in elsewhere").toString());
        waitUntil(() -> status(game).contains("logout"));
        assertEquals("signed in elsewhere", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void faceVerificationRunsTheFaceSdkUploadsItsOutcomeAndShowsTheServersPopup() throws Exception {
        // The face SDK's test double is set to report success on its next run.
        WbCloudFaceVerifySdk.getInstance().setNextOutcome(true);
        page.faceVerify("onFace");
        Dialog popup = waitForDialog(PopupDialog.class);
        // The SDK receives its input as a serializable "inputData" entry in the launch bundle; its
        // app id is expected to be "face-" followed by the game key.
        WbCloudFaceVerifySdk.InputData input = (WbCloudFaceVerifySdk.InputData)
                WbCloudFaceVerifySdk.getInstance().getLastBundle().getSerializable("inputData");
        assertEquals("face-" + GAME_KEY, input.openApiAppId);
        List<Map<String, String>> sent = GameServer.received("/facedetector/index.html");
        // The latest request to the face detector endpoint must carry the same faceId the SDK was
        // given and isSuccess "1".
        assertEquals(input.faceId, sent.get(sent.size() - 1).get("faceId"));
        assertEquals("1", sent.get(sent.size() - 1).get("isSuccess"));

        assertEquals("认证成功", text(popup, "m4399_id_tv_dialog_title"));
        assertEquals("认证结果：success", text(popup, "m4399_id_tv_popup_message"));
        assertEquals("确定", text(popup, "m4399_id_tv_positive"));
        assertEquals("切换账号", text(popup, "m4399_id_tv_negative"));
        // The close button dismisses the popup synchronously, so no wait is needed before the
        // check.
        click(popup, "m4399_id_tv_popup_close");
        assertFalse(popup.isShowing());
    }

    @Test
    public void syncKeepsTheUsersDelays() throws Exception {
        // sync keeps earlier values: the first call sets coupon to 30, and a later call carrying
        // only "notice" still answers coupon 30.
        JSONObject answer = new JSONObject(page.sync("{\"coupon\":30}"));
        assertEquals(30, answer.getInt("coupon"));
        assertEquals(30, new JSONObject(page.sync("{\"notice\":5}")).getInt("coupon"));
    }

    @Test
    public void serviceClickOpensTheChatPageWhenItsUrlSaysSoOtherwiseTheQuestionPage() throws Exception {
        String service = "https://m.sdkapi.example/openapiv2/customer.html";
        // With a config object (title, orientation "1") the chat fragment is opened; the call at
        // 310 has no config and gets the question page instead.
        page.serviceClick(new JSONObject().put("serviceUrl", service)
                .put("config", new JSONObject().put("title", "Service").put("orientation", "1")).toString());
        assertTrue(openedPage(game).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CustomerServiceFragment54));

        page.serviceClick(new JSONObject().put("serviceUrl", service).toString());
        OperateActivity questions = openedPage(game);
        assertTrue(questions.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof QuestionInputFragment));
        // startsWith leaves room for parameters appended after the service URL.
        assertTrue(shadowOf((WebView) questions.findViewById(ResourceHelper.getId("m4399_native_webview")))
                .getLastLoadedUrl().startsWith(service));
    }

    @Test
    public void performActionCloseClosesTheUserCenter() throws Exception {
        page.performAction(new JSONObject().put("action", "close").toString());
        waitUntil(() -> !center.isShowing());
    }

    @Test
    public void openFullscreenVideoShowsTheViewer() {
        String video = "https://m.api.example/clip.mp4";
        // The viewer first needs an activity; the video URL is embedded in HTML given to
        // loadDataWithBaseURL rather than loaded as a URL.
        page.openFullscreenVideo(video);
        openedPage(game);
        VideoDialog viewer = (VideoDialog) waitForDialog(VideoDialog.class);
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains(video));
    }

    @Test
    public void bindPhoneFormOpensTheBindPageAndItsResultRefreshesThePage() throws Exception {
        String bind = "https://m.api.example/openapiv2/complaint.html?type=coupon-bind";
        // The form's JSON holds a title, a content text, an empty btn_x object and a buttons
        // array; the bind URL sits in the first button's url array under "value".
        page.bindPhone(new JSONObject().put("title", "Verify").put("content", "Bind a phone first")
                .put("btn_x", new JSONObject())
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Bind")
                        .put("url", new JSONArray().put(new JSONObject().put("value", bind))))).toString());
        Dialog form = waitForDialog(CouponVerifyDialog.class);
        click(form, "m4399_ope_id_btn_coupon_verify_confirm");
        BindPhoneFullScreenDialog phone = (BindPhoneFullScreenDialog) waitForDialog(BindPhoneFullScreenDialog.class);
        assertEquals(bind, shadowOf(webViewOf(phone)).getLastLoadedUrl());

        // Here the refresh is expected through evaluated JavaScript (onBindPhoneSuccess), not a
        // loaded javascript: URL as in the bind flow at 243.
        phone.onResult(1, "bound");
        waitUntil(() -> !form.isShowing());
        assertTrue(shadowOf(webViewOf(center)).getLastEvaluatedJavascript().contains("opeApi.onBindPhoneSuccess()"));
    }

    @Test
    public void changePasswordClickOpensTheAccountPage() {
        String url = "https://m.api.example/openapiv2/complaint.html?type=password";
        // changePasswordClick takes the title before the URL, the reverse of bindPhoneClick and
        // cancelAccountClick.
        page.changePasswordClick("Change password", url, false);
        Dialog account = waitForDialog(ChangePasswordDialog.class);
        assertEquals(url, shadowOf(webViewOf(account)).getLastLoadedUrl());
        assertEquals("Change password", text(account, "m4399_nav_title"));
    }

    @Test
    public void switchAccountFromThePageLogsTheOtherUserIn() throws Exception {
        // Switching requires accepting the agreement dialog first; only then does the login page
        // open in a new activity.
        page.switchAccount();
        click(waitForDialogNamed("AgreementDialog"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "erin", "secret", "13800000003");
        waitUntil(() -> status(game).contains("switched to erin"));
    }

    @Test
    public void complaintPageFromCustomerServiceClosesOnceItsComplaintIsCommitted() throws Exception {
        page.serviceClick(new JSONObject().put("serviceUrl", "https://m.sdkapi.example/openapiv2/customer.html").toString());
        OperateActivity questions = openedPage(game);
        ((CustomerServiceJs) shadowOf(webViewOf(questions)).getJavascriptInterface("android")).startFeedback();
        OperateActivity complaint = openedPage(questions);
        WebView form = webViewOf(complaint);
        assertTrue(shadowOf(form).getLastLoadedUrl().startsWith(
                "https://m.api.example/openapiv2/complaint.html?type=complaintAdd"));

        ((ComplaintsJSHandler) shadowOf(form).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        // Polled, because the commit listener runs through the main looper, as
        // ComplaintsJSHandlerTest shows.
        waitUntil(complaint::isFinishing);
    }

    @Test
    public void backOnTheChatPageAsksBeforeLeaving() throws Exception {
        page.serviceClick(new JSONObject().put("serviceUrl", "https://m.sdkapi.example/openapiv2/customer.html")
                .put("config", new JSONObject().put("title", "Service").put("orientation", "1")).toString());
        OperateActivity chat = openedPage(game);
        // Back on the chat page asks first and leaves the page open; only the positive button
        // finishes it, synchronously.
        chat.onBackPressed();
        Dialog ask = waitForDialog(MessageDialog.class);
        assertEquals(ResourceHelper.getString("m4399_ope_customer_54_return_title"), text(ask, "m4399_id_tv_dialog_title"));
        assertFalse(chat.isFinishing());

        click(ask, "m4399_id_tv_positive");
        assertTrue(chat.isFinishing());
    }

    @Test
    public void linksInDialogsOpenTheirPages() {
        String service = "https://m.sdkapi.example/openapiv2/customer.html?from=link";
        // The "jump-to-server:" prefix is followed by the service URL and an "&title=" part; the
        // question page is expected to load a URL starting with that service URL.
        LinkHandler.handleJump(game, null, "jump-to-server:" + service + "&title=Help");
        OperateActivity questions = openedPage(game);
        assertTrue(questions.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof QuestionInputFragment));
        assertTrue(shadowOf(webViewOf(questions)).getLastLoadedUrl().startsWith(service));

        LinkHandler.handleJump(game, null, "jump-to-feedback");
        assertTrue(shadowOf(webViewOf(openedPage(game))).getLastLoadedUrl().startsWith(
                "https://m.api.example/openapiv2/complaint.html?type=complaintAdd"));

        String plain = "https://m.api.example/openapiv2/complaint.html?type=notice";
        // A link without a known prefix is expected to open a page loading exactly that URL.
        LinkHandler.handleJump(game, null, plain);
        assertEquals(plain, shadowOf(webViewOf(openedPage(game))).getLastLoadedUrl());
    }

    @Test
    public void gameBoxToolLinkWithoutTheBoxOpensItsPageInTheAskedOrientation() {
        String tool = "https://m.api.example/openapiv2/complaint.html?type=tool";
        // Without toolHtmlDialogOrientation the tool opens in an activity whose fragment is
        // LandscapeWebPage, yet the requested orientation is portrait.
        LinkHandler.handleJump(game, null, "jump-to-game-box-tool:" + tool + "&game-box-tool-id=7&game-box-tool-title=Tool");
        OperateActivity portrait = openedPage(game);
        assertTrue(portrait.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LandscapeWebPage));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.getRequestedOrientation());
        assertEquals(tool, shadowOf(webViewOf(portrait)).getLastLoadedUrl());

        // With toolHtmlDialogOrientation=landscape the same tool is shown as a SupportFragment
        // dialog instead of an activity.
        LinkHandler.handleJump(game, null, "jump-to-game-box-tool:" + tool
                + "&toolHtmlDialogOrientation=landscape&game-box-tool-id=7&game-box-tool-title=Tool");
        assertEquals(tool, shadowOf(webViewOf(waitForDialog(SupportFragment.class))).getLastLoadedUrl());
    }

    /**
     * Both overloads look up the shared web view id; they return null where the view is absent.
     */
    private static WebView webViewOf(Dialog dialog) {
        return dialog.findViewById(ResourceHelper.getId("m4399_native_webview"));
    }

    private static WebView webViewOf(Activity page) {
        return page.findViewById(ResourceHelper.getId("m4399_native_webview"));
    }
}
