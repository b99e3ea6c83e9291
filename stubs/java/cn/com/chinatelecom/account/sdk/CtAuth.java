package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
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

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served). It reads the
 * SIM's number from Android's telephony: a pre-login answers the masked number and an access code,
 * the auth page (ui.AuthActivity) answers a login with a token that names the number, which the
 * game server's stand-in accepts. Results are JSON: result (0 = ok, 80200 = back, 80201 = other
 * way), msg and data. Answers arrive on the main thread, as the SDK's do.
 */
public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    private Context context;
    private String accessCode;
    private String number;
    AuthPageConfig pageConfig;
    AuthViewConfig viewConfig;
    ResultListener loginListener;
    Activity authActivity;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
        this.context = context.getApplicationContext();
    }

    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        final String phone = phoneNumber(context);
        final JSONObject json = new JSONObject();
        try {
            if (TextUtils.isEmpty(phone)) {
                json.put("result", 80800).put("msg", "no mobile number");
            } else {
                accessCode = UUID.randomUUID().toString();
                number = phone;
                json.put("result", 0).put("msg", "success").put("data", new JSONObject()
                        .put("number", mask(phone)).put("accessCode", accessCode)
                        .put("expiredTime", 600).put("operatorType", "CT"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json.toString());
            }
        });
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.loginListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class)
                .putExtra("number", number == null ? "" : mask(number)));
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    /**
     * Called by the auth page: the user's answer. A login (code 0) gets a token naming the number.
     */
    public void deliver(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code).put("msg", msg);
            if (code == 0) {
                json.put("data", new JSONObject()
                        .put("accessCode", token("ct", number))
                        .put("authCode", accessCode)
                        .put("expiredTime", "600").put("operatorType", "CT"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (loginListener != null) {
            loginListener.onResult(json.toString());
        }
    }

    public void attach(Activity activity) {
        authActivity = activity;
    }

    public AuthPageConfig getPageConfig() {
        return pageConfig;
    }

    public AuthViewConfig getViewConfig() {
        return viewConfig;
    }

    static String phoneNumber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return manager == null ? null : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * A token of a carrier: its name, the number (base64) and a random part.
     */
    static String token(String carrier, String phone) {
        return carrier + "." + Base64.encodeToString(phone.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)
                + "." + UUID.randomUUID();
    }
}
