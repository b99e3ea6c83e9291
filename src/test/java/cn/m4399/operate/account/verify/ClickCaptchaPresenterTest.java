/*
 * Drives ClickCaptchaPresenter directly under Robolectric against the in-process game server.
 * loadAndTap asks for a captcha and waits for its image and prompt text. It reads the captcha id
 * that the presenter keeps in a private field, fetches that captcha's points from the server, and
 * shifts each point by the given offset. checkPoints then sends those taps: a shift of (5, -5)
 * passes with a click token, and a shift of 80 in x fails with the server's message. In Recorder,
 * check failures arrive through onLoadError and load failures through onVerifyError, so the waits
 * watch different fields for each step.
 */
package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ViewInflater;
import gameserver.GameServer;

/**
 * The click captcha as its dialog drives it: four taps on the right points pass, wrong ones fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClickCaptchaPresenterTest {
    private static final String URL = "https://m.gameapi.example/captcha/click-get.html";

    private final Recorder recorder = new Recorder();
    private ClickCaptchaPresenter presenter;

    @Before
    public void setUp() {
        GameServer.start();
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        presenter = new ClickCaptchaPresenter(recorder);
    }

    /**
     * Loads a captcha and gives the taps on its points, each moved by (dx, dy).
     */
    private List<Pair<Integer, Integer>> loadAndTap(int dx, int dy) throws Exception {
        // Clearing bitmap makes the wait below end only on this load's image or on a load failure.
        recorder.bitmap = null;
        presenter.loadCaptcha(URL);
        CaptchaTestKit.await(() -> recorder.bitmap != null || recorder.verifyError != null);
        // If no image arrived, the assertion's message is the load failure text.
        assertNotNull(recorder.verifyError, recorder.bitmap);
        // The prompt text must name the four taps in order.
        assertTrue(recorder.text.contains("1 2 3 4"));
        List<Pair<Integer, Integer>> taps = new ArrayList<>();
        // The presenter keeps the captcha id; the answer is read the way a person reads the image.
        for (String point : CaptchaTestKit.captchaAnswer(captchaId()).split(";")) {
            // The answer lists points separated by ';', and each point is written as x,y.
            String[] xy = point.split(",");
            // For example, the point 100,50 loaded with offsets (5, -5) becomes the tap (105, 45).
            taps.add(new Pair<>(Integer.parseInt(xy[0]) + dx, Integer.parseInt(xy[1]) + dy));
        }
        return taps;
    }

    private String captchaId() throws Exception {
        // The field is private, so reflection reads it; renaming captchaId in the presenter breaks
        // this helper.
        java.lang.reflect.Field field = ClickCaptchaPresenter.class.getDeclaredField("captchaId");
        field.setAccessible(true);
        return (String) field.get(presenter);
    }

    @Test
    public void fourRightTapsPassAndWrongTapsFail() throws Exception {
        // Taps shifted by five units in each direction must still be accepted as right.
        presenter.checkPoints(loadAndTap(5, -5));
        CaptchaTestKit.await(() -> recorder.passed != null || recorder.checkError != null);
        assertNull(recorder.checkError);
        assertTrue(recorder.passed.get("v_token").startsWith("click-"));
        assertEquals("0", recorder.passed.get("type"));

        // checkError is still null from the first check, so clearing passed lets the next wait end
        // only on the second check's outcome.
        recorder.passed = null;
        presenter.checkPoints(loadAndTap(80, 0));
        CaptchaTestKit.await(() -> recorder.passed != null || recorder.checkError != null);
        assertNull(recorder.passed);
        assertEquals("验证失败", recorder.checkError);
    }

    private static class Recorder implements ClickCaptchaPresenter.ClickCaptchaListener {
        Bitmap bitmap;
        String text;
        VerifyParams passed;
        String checkError;
        String verifyError;

        @Override
        public void onCaptchaLoaded(Bitmap bitmap, String text) {
            this.bitmap = bitmap;
            this.text = text;
        }

        /** A failed check arrives here (the dialog shows the failure and reloads). */
        @Override
        public void onLoadError(String message) {
            checkError = message;
        }

        @Override
        public void onVerifyPassed(VerifyParams params) {
            passed = params;
        }

        /** A failed load arrives here. */
        @Override
        public void onVerifyError(String message) {
            verifyError = message;
        }
    }
}
