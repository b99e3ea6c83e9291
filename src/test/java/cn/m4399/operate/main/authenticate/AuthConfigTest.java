/*
 * Checks how AuthConfig is built from the flex-index response for each status the stub server is
 * told to give. request first posts the wanted server answer to the stub's auth-status endpoint
 * under a state key. It then posts that state to flex-index through HttpRequest and polls until
 * the callback delivers, failing on a missing or failed result.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.support.network.HttpRequest;
import gameserver.GameServer;
import model.Result;

/**
 * The authentication drawer's config as AuthFlow requests it (flex-index): each server status
 * gives the drawer's result code, and the links give the steps and the dialog type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AuthConfigTest {

    @Before
    public void setUp() {
        GameServer.start();
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
    }

    private static AuthConfig request(String state, String serverStatus) throws Exception {
        HttpURLConnection set = (HttpURLConnection) new URL("http://m.api.example/stub/auth-status?state=" + state)
                .openConnection();
        set.setRequestMethod("POST");
        set.setDoOutput(true);
        try (OutputStream out = set.getOutputStream()) {
            out.write(serverStatus.getBytes(StandardCharsets.UTF_8));
        }
        // A stub that refuses the status fails the test here, before flex-index is asked.
        assertEquals(200, set.getResponseCode());
        set.disconnect();

        final Result<?>[] delivered = new Result<?>[1];
        HttpRequest.post().url("https://m.api.example/openapiv2/flex-index.html").addBodyParam("state", state)
                .sendAs(AuthConfig.class, new Callback<AuthConfig>() {
                    @Override
                    public void onResult(Result<AuthConfig> result) {
                        delivered[0] = result;
                    }
                });
        // At most 1500 rounds of 10 ms, about 15 seconds; the main looper is idled each round so a
        // callback posted there can run.
        for (int i = 0; i < 1500 && delivered[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(delivered[0]);
        assertTrue(delivered[0].getMessage(), delivered[0].isSuccess());
        return (AuthConfig) delivered[0].getData();
    }

    @Test
    public void eachServerStatusGivesItsResultCodeAndSteps() throws Exception {
        // Status 1 gives 50; status 2 gives 54 with dialog type 1; status 0 with type "phone"
        // gives 51, dialog type 2, a phone first link and a skip button; "phone,idcard" gives
        // dialog type 3 with an idcard second link.
        assertEquals(50, request("s-passed", "{\"status\":1}").status);

        AuthConfig auditing = request("s-auditing", "{\"status\":2}");
        assertEquals(54, auditing.status);
        assertEquals(1, auditing.dialogType);

        AuthConfig phone = request("s-phone", "{\"status\":0,\"type\":\"phone\"}");
        assertEquals(51, phone.status);
        assertEquals(2, phone.dialogType);
        assertEquals("phone", phone.mainButton.firstLink.type);
        assertTrue(phone.hasSkipButton());

        AuthConfig both = request("s-both", "{\"status\":0,\"type\":\"phone,idcard\"}");
        assertEquals(3, both.dialogType);
        assertEquals("idcard", both.mainButton.secondLink.type);
    }
}
