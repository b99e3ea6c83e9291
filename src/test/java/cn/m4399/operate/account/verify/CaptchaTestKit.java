package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Waits for the SDK's HTTP callbacks on the main looper, and reads what a person would see on the
 * stand-in server (a captcha's answer, the SMS on a phone).
 */
final class CaptchaTestKit {

    private CaptchaTestKit() {
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("nothing delivered", done.call());
    }

    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static String captchaAnswer(String captchaId) throws Exception {
        return fetch("http://m.gameapi.example/stub/captcha-answer?captchaId=" + captchaId);
    }
}
