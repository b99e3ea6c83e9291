/*
 * Drives BlockCaptchaPresenter directly under Robolectric against the in-process game server, with
 * Recorder keeping whatever each listener callback last delivered. load() clears the last captcha,
 * asks for a new one and polls the main looper until a captcha or a load error arrives. The test
 * then asks the server for the right x of that captcha id and slides once near it and once far
 * from it. A slide off by 3 passes with a jigsaw token carrying the captcha id, and one off by 60
 * fails with the server's failure message.
 */
package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.m4399.operate.ViewInflater;
import gameserver.GameServer;

/**
 * The jigsaw captcha as its dialog drives it: the image loads, the slide is checked by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BlockCaptchaPresenterTest {
    private static final String URL = "https://m.gameapi.example/captcha/jigsaw-get.html";

    private final Recorder recorder = new Recorder();
    private BlockCaptchaPresenter presenter;

    @Before
    public void setUp() {
        GameServer.start();
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        // A new presenter is made for every test, after the server and the inflater are ready.
        presenter = new BlockCaptchaPresenter(recorder);
    }

    private BlockCaptchaData load() throws Exception {
        // Clearing loaded keeps a captcha from an earlier load from ending the wait below at once.
        recorder.loaded = null;
        presenter.loadCaptcha(URL);
        CaptchaTestKit.await(() -> recorder.loaded != null || recorder.loadError != null);
        // When no captcha arrived, the load error, if any, becomes the failure message.
        assertNotNull(recorder.loadError, recorder.loaded);
        return recorder.loaded;
    }

    @Test
    public void rightSlidePassesWithTokenAndWrongSlideFails() throws Exception {
        BlockCaptchaData data = load();
        assertNotNull(data.backgroundBitmap);
        assertNotNull(data.sliderBitmap);
        // The server's answer for a captcha id is the hole's x as a decimal string; the slide
        // offsets below are added to it.
        int x = Integer.parseInt(CaptchaTestKit.captchaAnswer(data.captchaId));

        // Three units off the hole is within what the server accepts; 60 units off is not, as the
        // second half shows.
        presenter.checkSlide(x + 3);
        CaptchaTestKit.await(() -> recorder.passed != null || recorder.verifyError != null);
        assertNull(recorder.verifyError);
        assertTrue(recorder.passed.get("v_token").startsWith("jigsaw-"));
        assertEquals(data.captchaId, recorder.passed.get("captcha_id"));
        assertEquals("0", recorder.passed.get("type"));

        // Only passed is reset: verifyError was asserted null above, so the next wait can end only
        // on the second slide's outcome.
        recorder.passed = null;
        data = load();
        x = Integer.parseInt(CaptchaTestKit.captchaAnswer(data.captchaId));
        presenter.checkSlide(x + 60);
        CaptchaTestKit.await(() -> recorder.passed != null || recorder.verifyError != null);
        assertNull(recorder.passed);
        assertEquals("验证失败", recorder.verifyError);
    }

    private static class Recorder implements BlockCaptchaPresenter.BlockCaptchaListener {
        BlockCaptchaData loaded;
        String loadError;
        VerifyParams passed;
        String verifyError;

        @Override
        public void onCaptchaLoaded(BlockCaptchaData data) {
            loaded = data;
        }

        @Override
        public void onLoadError(String message) {
            loadError = message;
        }

        @Override
        public void onVerifyPassed(VerifyParams params) {
            passed = params;
        }

        @Override
        public void onVerifyError(String message) {
            verifyError = message;
        }
    }
}
