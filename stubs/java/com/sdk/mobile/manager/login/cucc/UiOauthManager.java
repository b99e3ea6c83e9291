package com.sdk.mobile.manager.login.cucc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.sdk.base.api.CallBack;
import com.sdk.base.module.manager.SDKManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the China Unicom one-key login SDK (a sign-in service, not served). Its pre-login
 * reads the SIM's number from Android's telephony and answers the masked number (fakeMobile), an
 * access code that names the number (the token the game server's stand-in accepts) and its life in
 * seconds (exp), on the main thread. Without a number or SDK start it fails.
 */
public class UiOauthManager {
    private static UiOauthManager instance;
    private final Context context;

    private UiOauthManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UiOauthManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UiOauthManager(context);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> void login(int timeoutMs, final CallBack<T> callBack) {
        final String seq = UUID.randomUUID().toString();
        final String phone = phoneNumber();
        final Handler main = new Handler(Looper.getMainLooper());
        if (!SDKManager.isReady() || TextUtils.isEmpty(phone)) {
            main.post(() -> callBack.onFailed(1, 101001, SDKManager.isReady() ? "no mobile number" : "sdk not initialised", seq));
            return;
        }
        final JSONObject data = new JSONObject();
        try {
            data.put("fakeMobile", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4))
                    .put("accessCode", "cu." + Base64.encodeToString(phone.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)
                            + "." + UUID.randomUUID())
                    .put("exp", 180);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> callBack.onSuccess(0, "success", 0, (T) data.toString(), seq));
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
