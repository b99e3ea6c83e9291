package com.m4399.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the game box's login screen (another app), answering the SDK's OAuth and switch-user
 * requests (actions com.m4399.gamecenter.action.OAUTH and SWITCH_USER). The box's user is the one
 * a test's own call to {@link #signIn} names: the box logs that user in at the account server (its
 * login page, then the OAuth callback) and keeps the uid and refresh token it gets. A request that
 * names its game (game_key and client_id) gets RESULT_OK with the box's udid and that user's uid,
 * refresh_token and account_type; without a box user, or from a request naming no game,
 * RESULT_CANCELED.
 */
public class OauthActivity extends Activity {
    private static final String LOGIN_PAGE = "https://m.4399api.com/openapi/login.html";
    /** The box's own device id, made once per install. */
    private static final String UDID = UUID.randomUUID().toString();
    private static JSONObject user;

    /**
     * A test's own call: the box's user signs in with a name, password and phone (accounts are made
     * on first use by the account server), or none when name is null.
     */
    public static void signIn(String name, String password, String phone) throws Exception {
        if (name == null) {
            user = null;
            return;
        }
        HttpURLConnection page = (HttpURLConnection) new URL(LOGIN_PAGE).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setRequestMethod("POST");
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "username=" + URLEncoder.encode(name, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
        try (OutputStream out = page.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (page.getResponseCode() != 302) {
            throw new IllegalStateException("the box's login failed: " + page.getResponseCode());
        }
        String callback = page.getHeaderField("Location");
        page.disconnect();
        try (InputStream in = new URL(callback).openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (answer.optInt("code") != 200) {
                throw new IllegalStateException("the box's login failed: " + answer);
            }
            user = answer.getJSONObject("result");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (user == null || TextUtils.isEmpty(request.getStringExtra("game_key"))
                || TextUtils.isEmpty(request.getStringExtra("client_id"))) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra("udid", UDID)
                    .putExtra("uid", user.optString("uid"))
                    .putExtra("refresh_token", user.optString("refresh_token"))
                    .putExtra("account_type", user.optString("account_type")));
        }
        finish();
    }
}
