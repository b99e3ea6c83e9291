/*
 * Runs, in a fresh process per test, each verification that a login answered with code 103 can
 * demand. logInAsking tells the login server which verification to ask for, accepts the agreement
 * from the prompt and logs in on the page. Each test then waits for the dialog that the
 * verification opens and solves it with the answer read from the test server, which is what a
 * person would see. The jigsaw, SMS, web and click verifications must end with the game's status
 * showing the user logged in and the dialog gone, while the notice type only shows the server's
 * message and closes. Waits poll through waitUntil, and the main looper's clock is advanced where
 * animations or timers run.
 */
package cn.m4399.operate.account.verify;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.ui.MessageDialog;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import gameserver.GameServer;

/**
 * The verifications a login answered with code 103 asks for, from the login page's callback:
 * the dialog the server's type names, and login going on with what it passes.
 */
@RunWith(ProcessPerTest.class)
public class LoginVerifyTest {
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
    }

    /**
     * Sets what the login server asks for, then logs in through the prompt and the page.
     */
    private void logInAsking(String verification, String name) throws Exception {
        // The verification is set before logging in, because the login request is the one the
        // server answers with code 103.
        post("https://m.4399api.com/stub/login-verify", verification);
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), name, "secret", "13800000002");
    }

    /**
     * Drags the slider's thumb until the piece stands at x (in the image's 544 units), as a
     * person lines the piece up with the hole, and ends the gesture with the given action.
     */
    private static void slideTo(Dialog dialog, int x, int endAction) throws Exception {
        BlockSeekBar bar = dialog.findViewById(ResourceHelper.getId("m4399_seek_captcha_bar"));
        BlockContainer piece = dialog.findViewById(ResourceHelper.getId("m4399_seek_captcha_view"));
        // progress is private, so reflection reads where the thumb stands before the drag starts.
        java.lang.reflect.Field progress = BlockSeekBar.class.getDeclaredField("progress");
        progress.setAccessible(true);
        int radius = bar.getLayoutParams().height / 2;
        int padding = ResourceHelper.dpToPx(3.0F);
        // The first touch lands on the thumb's centre: the current progress, plus 3 dp of padding,
        // plus half the bar's height as the thumb's radius.
        int px = progress.getInt(bar) + padding + radius;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, y, 0));
        // The piece's offset is scaled to the image's 544 units as 544 × offset / piece width.
        // Moving one pixel per event stops at the first position at or past x, or at the bar's
        // end. For example, with a piece width of 272, x = 100 is reached once the offset is 50.
        while (544 * piece.getOffset() / piece.getW() < x && px < bar.getWidth()) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, ++px, y, 0));
        }
        // The gesture ends at the last position with either UP or CANCEL; the cancel test expects
        // a cancelled drag to be checked as well.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, endAction, px, y, 0));
    }

    /** The answer of the captcha on screen (what the person sees in the image). */
    private static String shown() throws Exception {
        return CaptchaTestKit.fetch("http://m.gameapi.example/stub/captcha-answer");
    }

    @Test
    public void jigsawOnCode103PassesAndLoginGoesOn() throws Exception {
        logInAsking("type=0&url=https://m.gameapi.example/captcha/jigsaw-get.html", "bob");
        Dialog dialog = waitForDialogNamed("BlockVerifyDialog");
        View piece = dialog.findViewById(ResourceHelper.getId("m4399_seek_captcha_view"));
        // The piece shows once the dialog has the image the server made.
        waitUntil(() -> piece.getVisibility() == View.VISIBLE);
        // The first answer is kept so the wait below can tell when a new captcha has replaced this
        // one.
        String first = shown();

        // Sliding 60 units past the hole must be refused.
        slideTo(dialog, Integer.parseInt(first) + 60, MotionEvent.ACTION_UP);
        // The piece slides back (an animation), then a new image loads: the clock moves meanwhile.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Both conditions are needed: a changed answer means the server made a new image, and
            // a visible piece means the dialog has shown it.
            return !first.equals(shown()) && piece.getVisibility() == View.VISIBLE;
        });
        assertTrue(dialog.isShowing());
        // The failure message includes the status and the check requests the server received.
        assertFalse(status(game) + " " + GameServer.received("/captcha/jigsaw-check.html"), status(game).contains("logged in as"));

        // shown() now gives the new captcha's answer, and an exact slide to it passes.
        slideTo(dialog, Integer.parseInt(shown()), MotionEvent.ACTION_UP);
        waitUntil(() -> status(game).contains("logged in as bob"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void jigsawSlideEndedByACancelIsStillCheckedAndLoginGoesOn() throws Exception {
        logInAsking("type=0&url=https://m.gameapi.example/captcha/jigsaw-get.html", "dave");
        Dialog dialog = waitForDialogNamed("BlockVerifyDialog");
        View piece = dialog.findViewById(ResourceHelper.getId("m4399_seek_captcha_view"));
        waitUntil(() -> piece.getVisibility() == View.VISIBLE);

        // The drag stops exactly on the answer but ends with a cancel instead of a lift.
        slideTo(dialog, Integer.parseInt(shown()), MotionEvent.ACTION_CANCEL);
        waitUntil(() -> status(game).contains("logged in as dave"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noticeOnCode103ShowsTheServersMessageAndItsButtonCloses() throws Exception {
        // The server's content and button parameters become the dialog's title and button text.
        logInAsking("type=3&content=账号存在风险&button=知道了&func=exit_popup", "erin");
        Dialog notice = waitForDialog(MessageDialog.class);
        assertEquals("账号存在风险", text(notice, "m4399_id_tv_dialog_title"));
        assertEquals("知道了", text(notice, "m4399_id_tv_positive"));
        // Login has not finished while the notice shows.
        assertFalse(status(game).contains("logged in as"));

        click(notice, "m4399_id_tv_positive");
        assertFalse(notice.isShowing());
    }

    @Test
    public void smsOnCode103SendsACodeStartsTheCountdownAndTheRightCodePasses() throws Exception {
        logInAsking("type=1", "carol");
        Dialog sms = waitForDialogNamed("SmsVerifyDialog");
        EditText phone = sms.findViewById(ResourceHelper.getId("m4399_sms_verify_phone_number"));
        EditText code = sms.findViewById(ResourceHelper.getId("m4399_sms_verify_sms_code"));
        phone.setText("13912345678");
        // Asking for a code opens a graphic captcha first; the code is sent only once that captcha
        // is answered.
        click(sms, "m4399_sms_verify_code_btn");

        Dialog graphic = waitForDialogNamed("SmsCaptchaDialog");
        View image = graphic.findViewById(ResourceHelper.getId("m4399_ope_sms_verify_pic_view"));
        // The code is typed once the dialog shows the image (and holds its captcha id).
        waitUntil(() -> image.getVisibility() == View.VISIBLE);
        ((EditText) graphic.findViewById(ResourceHelper.getId("m4399_ope_sms_verify_dialog_editor"))).setText(shown());
        click(graphic, "m4399_ope_sms_verify_dialog_confirm_btn");
        waitUntil(() -> !graphic.isShowing());
        TextView timer = sms.findViewById(ResourceHelper.getId("m4399_sms_verify_down_timer_text"));
        // The countdown is visible as soon as the graphic captcha closes; after two seconds of
        // looper time, its text must contain 58.
        assertEquals(View.VISIBLE, timer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timer.getText().toString(), timer.getText().toString().contains("58"));

        // Reads the code the server sent to that phone, as the person would read it from the SMS.
        String sent = CaptchaTestKit.fetch("http://m.sdk-api.example/stub/sms?phone=13912345678");
        // This picks a code that is surely wrong: 111111 if 000000 was sent, and 000000 otherwise.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        click(sms, "m4399_ope_sms_verify_confirm_btn");
        // A wrong code only shows a toast, and the dialog stays open for another try.
        waitUntil(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sms.isShowing());

        code.setText(sent);
        click(sms, "m4399_ope_sms_verify_confirm_btn");
        waitUntil(() -> status(game).contains("logged in as carol"));
        assertFalse(sms.isShowing());
    }

    @Test
    public void webCaptchaOnCode103PassesItsTokenOn() throws Exception {
        logInAsking("type=2&url=https://m.gameapi.example/captcha/sm.html", "ivan");
        Dialog sm = waitForDialog(SmVerifyDialog.class);
        WebView web = sm.findViewById(ResourceHelper.getId("m4399_native_webview"));
        String pageHtml = CaptchaTestKit.fetch(shadowOf(web).getLastLoadedUrl());
        // The regex keeps only the value of the page's data-rid attribute, which the success
        // callback below must echo.
        String rid = pageHtml.replaceAll("(?s).*data-rid=\"([^\"]+)\".*", "$1");

        Object script = shadowOf(web).getJavascriptInterface("SmJsInterface");
        // Reflection calls onSuccess on the page's bridge object, as the page's script would, with
        // that rid and pass true.
        java.lang.reflect.Method onSuccess = script.getClass().getDeclaredMethod("onSuccess", String.class);
        onSuccess.setAccessible(true);
        onSuccess.invoke(script, "{\"rid\":\"" + rid + "\",\"pass\":true}");
        waitUntil(() -> status(game).contains("logged in as ivan"));
        assertFalse(sm.isShowing());
    }

    @Test
    public void clickCaptchaOnCode103PassesWithFourRightTaps() throws Exception {
        logInAsking("type=0&url=https://m.gameapi.example/captcha/click-get.html", "jack");
        Dialog dialog = waitForDialogNamed("ClickVerifyDialog");
        ClickVerifyView image = dialog.findViewById(ResourceHelper.getId("m4399_click_captcha_view"));
        waitUntil(() -> image.getVisibility() == View.VISIBLE && image.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        for (String point : shown().split(";")) {
            String[] xy = point.split(",");
            // Answer points are in 544 × 306 image units and are scaled to the view's pixels; for
            // example, x = 272 on a view 1088 px wide lands at 544 px.
            float x = Integer.parseInt(xy[0]) * image.getWidth() / 544f;
            float y = Integer.parseInt(xy[1]) * image.getHeight() / 306f;
            // A DOWN and an UP at the same spot make one tap, and each point gets one tap in the
            // answer's order.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        waitUntil(() -> status(game).contains("logged in as jack"));
        assertFalse(dialog.isShowing());
    }
}
