/*
 * Shared setup and polling for the one-key login tests. newProcess starts GameServer, installs the
 * view inflater, sets the SIM and clears LoginSdk's cached state by reflection. loadConfig then
 * plants a parsed ClientConfig in that cache, and initAndCheck runs the SDK's start and bind
 * steps. waitUntil runs the main looper while it polls, so callbacks posted there can arrive.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.AccountChooser;
import cn.m4399.operate.AuthConfig;
import cn.m4399.operate.InitOptions;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.QuickLoginResult;
import cn.m4399.operate.ViewInflater;
import gameserver.GameServer;

/**
 * A new process for the one-key login: the game server's stand-in, the SDK's context, the base URL
 * setting pointing at the stand-in, a SIM of the given operator and number, and a clean LoginSdk.
 */
final class OneKeyTestKit {
    /**
     * Written into the preference the SDK reads as its one-key base URL; bindAccounts posts to the
     * same host.
     */
    static final String BASE_URL = "https://onekey.example";

    /** What the login callback and the account chooser heard. */
    static final class Outcome implements LoginCallback, AccountChooser {
        /**
         * A boxed Long, so that null can mean no result has arrived yet.
         */
        Long code;
        String message;
        QuickLoginResult session;
        List<QuickAccount> accounts;

        @Override
        public void onLoginResult(long code, String message, QuickLoginResult session) {
            this.code = code;
            this.message = message;
            this.session = session;
        }

        @Override
        public void onChoose(String phone, List<QuickAccount> accounts) {
            // A copy, so that later changes to the caller's list do not change what the test sees.
            this.accounts = new ArrayList<>(accounts);
        }
    }

    private OneKeyTestKit() {
    }

    static void newProcess(String simOperator, String number) throws Exception {
        GameServer.start();
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        sim(simOperator, number);
        // Nulls the config, listener, cached config and URL, and the selected service of
        // LoginSdk's instance, so nothing from an earlier run remains. Each name must be a field
        // declared on that exact class, or getDeclaredField throws.
        LoginSdk sdk = LoginSdk.getInstance();
        set(sdk, "config", null);
        set(sdk, "listener", null);
        set(get(sdk, "taskRunner"), "cachedConfig", null);
        set(get(sdk, "taskRunner"), "cachedUrl", null);
        set(sdk.serviceSelector, "currentService", null);
    }

    /**
     * The one-key base URL setting pointing at the stand-in, and a SIM of the given operator and
     * number.
     */
    static void sim(String simOperator, String number) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once rather than in the background, so the URL is in place before the
        // SDK reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("demo_key_server_env", BASE_URL).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PHONE_NUMBERS");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(simOperator);
        shadowOf(telephony).setLine1Number(number);
    }

    /**
     * A client config as the server's config holds it once decrypted (the SDK's key is not in its
     * code, so tests hand it over as the loaded config).
     */
    static void loadConfig(String major, String provider) throws Exception {
        ClientConfig config = new ClientConfig();
        // The provider is mapped as {major: [provider]}; for example, loadConfig("", "unicom")
        // gives {"": ["unicom"]}. The app section holds fixed credentials under the keys tianyi,
        // unicom and "".
        config.parseConfig(new JSONObject()
                .put("provider", new JSONObject().put(major, new JSONArray().put(provider)))
                .put("app", new JSONObject()
                        .put("tianyi", new JSONObject().put("appId", "ct-app").put("secret", "ct-secret"))
                        .put("unicom", new JSONObject().put("secret", "cu-app").put("key", "cu-public-key"))
                        .put("", new JSONObject().put("appId", "cm-app").put("secret", "cm-secret"))));
        set(get(LoginSdk.getInstance(), "taskRunner"), "cachedConfig", config);
    }

    /**
     * Starts the one-key SDK and runs the availability check, as the login flow does; returns the
     * two codes.
     */
    static long[] initAndCheck() {
        // Long.MIN_VALUE marks a code that has not been set yet.
        final long[] codes = {Long.MIN_VALUE, Long.MIN_VALUE};
        OperateFacade.startWithOptions(new InitOptions().setDebug(false).setContext(ViewInflater.getContext()),
                new AuthConfig().setAppId("client-1"), (code, message) -> {
                    codes[0] = code;
                    // The bind is only registered inside the start callback, so a set codes[1]
                    // also means codes[0] was written.
                    OperateFacade.bindCallback((c, m) -> codes[1] = c);
                });
        waitUntil(() -> codes[1] != Long.MIN_VALUE);
        return codes;
    }

    static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Intent nextStarted(Activity activity, Class<?> type) {
        // Only the head of the queue is checked, so an intent for another class that is still
        // queued keeps this wait going until it times out.
        waitUntil(() -> {
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    static void bindAccounts(String phone, String names) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "/stub/onekey-accounts").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form body is phone=...&names=..., with names as a comma list such as
            // "alpha,beta"; the values are not URL-encoded.
            out.write(("phone=" + phone + "&names=" + names).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    static void waitUntil(Callable<Boolean> condition) {
        try {
            // 1000 rounds with a 10 ms sleep allow roughly ten seconds before failing.
            for (int i = 0; i < 1000; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
            throw new AssertionError("condition not met in time");
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not at its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
