package cn.m4399.operate;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

/**
 * The texts of the one-key login page that the game's server gives: the privacy links, whether the
 * agreement box starts ticked, and the pages of the extra login ways. It also knows the auth page
 * now shown.
 */
public class QuickLoginLabels {
    private JSONArray privacies = new JSONArray();
    private boolean agreementChecked;
    private WeakReference<Activity> page = new WeakReference<>(null);

    /**
     * The addresses the page's extra login buttons open.
     */
    public static class QuickLoginConfig implements ResponseParser {
        public String leftUrl;
        public String rightUrl;
        JSONObject labels = new JSONObject();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json) {
            labels = json;
            leftUrl = json.optString("left_url");
            rightUrl = json.optString("right_url");
        }
    }

    /**
     * Loads the labels of the quick-login page.
     *
     * @param action The page's title, sent as the action.
     */
    public void fetchLabels(final Callback<QuickLoginConfig> callback, int action) {
        Map<String, String> params = new HashMap<>();
        params.put("key", "sdk_third_login_swith");
        params.put("action", String.valueOf(action));
        HttpRequest.post().url("https://m.gamehub-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(QuickLoginConfig.class, new Callback<QuickLoginConfig>() {
                    @Override
                    public void onResult(Result<QuickLoginConfig> result) {
                        if (result.isSuccess()) {
                            JSONObject labels = result.getData().labels;
                            JSONArray list = labels.optJSONArray("privacy");
                            privacies = list != null ? list : new JSONArray();
                            agreementChecked = labels.optInt("checked") == 1;
                        }
                        callback.onResult(result);
                    }
                });
    }

    public JSONArray getPrivacies() {
        return privacies;
    }

    public boolean isAgreementChecked() {
        return agreementChecked;
    }

    /**
     * Notes the carrier's auth page now shown.
     */
    public void register(Activity activity) {
        page = new WeakReference<>(activity);
    }

    /**
     * The Telecom page's name for {@link #register(Activity)}.
     */
    public void style(Activity activity) {
        register(activity);
    }
}
