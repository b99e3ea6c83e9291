/*
 * Reads the number that TelephonyManager reports for the SIM and makes no network request, whereas
 * the SDK gets the number from the operator over mobile data. Without the phone permission, or
 * with no number stored on the SIM, getPhoneInfo answers 200010 here.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

/**
 * Stand-in for the China Mobile one-key login SDK's auth helper (a sign-in service, not served).
 * It reads the SIM's number from Android's telephony: the pre-login (getPhoneInfo) answers
 * resultCode 103000 with the masked number, the auth page (GenLoginAuthActivity) answers a login
 * with a token that names the number, which the game server's stand-in accepts; back answers
 * 200020. Answers arrive on the main thread.
 */
public class CmLoginHelper {
    private static CmLoginHelper instance;
    private final Context context;
    private AuthPageListener pageListener;
    private ResultCallback loginCallback;
    private LoginUiConfig themeConfig;
    private GenLoginAuthActivity page;
    private String phone;

    private CmLoginHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CmLoginHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CmLoginHelper(context);
        }
        return instance;
    }

    public void setPageInListener(AuthPageListener listener) {
        pageListener = listener;
    }

    public void setAuthThemeConfig(LoginUiConfig config) {
        themeConfig = config;
    }

    public LoginUiConfig getAuthThemeConfig() {
        return themeConfig;
    }

    /**
     * appKey is ignored and any non-empty appId passes, whereas the SDK's server checks both.
     */
    public void getPhoneInfo(String appId, String appKey, final ResultCallback callback) {
        phone = phoneNumber();
        final JSONObject json = new JSONObject();
        try {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(phone)) {
                json.put("resultCode", 200010).put("desc", "no mobile number");
            } else {
                json.put("resultCode", 103000).put("desc", "true")
                        .put("securityphone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4))
                        .put("scripExpiresIn", 120000).put("operatorType", "CM")
                        .put("traceId", UUID.randomUUID().toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(json.optInt("resultCode"), json));
    }

    /**
     * appId, appKey and requestCode are ignored.
     */
    public void loginAuth(String appId, String appKey, ResultCallback callback, int requestCode) {
        loginCallback = callback;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("number", phone == null ? "" : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4)));
    }

    /**
     * Called by the auth page when it shows.
     */
    public void onPageShown(GenLoginAuthActivity activity) {
        page = activity;
        if (pageListener != null) {
            pageListener.onPageIn("200087", new JSONObject());
        }
    }

    /**
     * Called by the auth page with the user's answer: 103000 logs in with a token, 200020 is back.
     */
    public void deliver(int code, String desc) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", code).put("desc", desc);
            if (code == 103000) {
                json.put("token", "cm." + Base64.encodeToString(phone.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)
                        + "." + UUID.randomUUID());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (loginCallback != null) {
            loginCallback.onResult(code, json);
        }
    }

    public void quitAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    public void quitLoginPage() {
        deliver(200020, "user cancelled");
        quitAuthActivity();
    }

    private String phoneNumber() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = manager == null ? null : manager.getLine1Number();
            return number != null && number.length() >= 7 ? number : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
