/*
 * Sends HttpRequest posts and gets to GameServer's echo endpoints and checks the Result delivered.
 * The cases are success with parsed data, failure with the server's code and message, and a
 * network error for an unreachable host, both through the callback and synchronously. send starts
 * a request and pumps the main looper until the callback fires, because results arrive on the main
 * thread. Echo is the parser passed by class, and the tests read back its fields.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ViewInflater;
import gameserver.GameServer;
import model.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Requests through HttpRequest to the game server's stand-in, answered on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * A caller's parser of the echo endpoint's "result".
     */
    public static class Echo implements ResponseParser {
        /**
         * Set by parse from the echo's result and read back by the tests.
         */
        String method;
        JSONObject params;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success comes from the JSON's code field being 200, not from the HTTP status.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            method = result.optString("method");
            params = result.optJSONObject("params");
        }
    }

    @Before
    public void setUp() {
        GameServer.start();
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void jsonArrivesParsedAsSuccessfulResult() throws Exception {
        Result<Echo> result = send(HttpRequest.post().url("https://m.api.example/echo").addBodyParam("uid", "42"));

        assertTrue(result.isSuccess());
        assertEquals(200, result.getCode());
        assertEquals("POST", result.getData().method);
        assertEquals("42", result.getData().params.getString("uid"));
    }

    @Test
    public void serverErrorCodeArrivesAsFailedResultWithServerMessage() throws Exception {
        // Asking the echo to answer code 403 with a message gives a failure from the server, which
        // is not counted as a network error.
        Result<Echo> result = send(HttpRequest.post().url("https://api.sdk.example/echo")
                .addBodyParam("code", "403").addBodyParam("message", "sign mismatch"));

        assertFalse(result.isSuccess());
        assertEquals(403, result.getCode());
        assertEquals("sign mismatch", result.getMessage());
        assertFalse(result.isNetworkError());
    }

    @Test
    public void unreachableHostArrivesAsNetworkError() throws Exception {
        Result<Echo> result = send(HttpRequest.get().url("https://unreachable.example/echo"));

        assertFalse(result.isSuccess());
        assertEquals(184, result.getCode());
        assertTrue(result.isNetworkError());
    }

    @Test
    public void synchronousRequestToUnreachableHostKeepsItsNetworkErrorCode() {
        // executeAs returns the Result on the calling thread, so no looper pumping is needed.
        Result<Echo> result = HttpRequest.get().url("https://unreachable.example/echo").executeAs(Echo.class);

        assertEquals(184, result.getCode());
        assertTrue(result.isNetworkError());
    }

    private static Result<Echo> send(HttpRequest request) throws InterruptedException {
        final Result<?>[] delivered = new Result<?>[1];
        request.sendAs(Echo.class, new Callback<Echo>() {
            @Override
            public void onResult(Result<Echo> result) {
                delivered[0] = result;
            }
        });
        // Waits up to 1500 rounds of 10 ms, about 15 s, running main-looper tasks each round so
        // the callback can run.
        for (int i = 0; i < 1500 && delivered[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no result delivered", delivered[0]);
        @SuppressWarnings("unchecked")
        Result<Echo> result = (Result<Echo>) delivered[0];
        return result;
    }
}
