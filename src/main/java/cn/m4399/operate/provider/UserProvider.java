package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import model.Result;

/**
 * Holds the current user, keeps it across restarts, and tells observers when it changes.
 */
public class UserProvider extends Observable {
    private static final String KEY_USER = "key_user";
    private static final String OAUTH_URL = "https://m.gamehub-api.example/openapiv2/oauth.html";
    private static final String REFRESH_URL = "https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html";

    UserModel user;

    /**
     * Makes the user current and tells the observers.
     */
    void setUser(UserModel user) {
        this.user = user;
        setChanged();
        notifyObservers(user);
    }

    /**
     * Makes the user current and keeps it for the next start.
     */
    void saveUser(UserModel user) {
        Prefs.putString(KEY_USER, user.toJson().toString());
        setUser(user);
    }

    void clear() {
        Prefs.remove(KEY_USER);
        setUser(null);
    }

    /**
     * The user kept from an earlier start, or an empty one.
     */
    private UserModel loadUser() {
        UserModel saved = new UserModel();
        String json = Prefs.getString(KEY_USER, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                saved.parse(new JSONObject(json));
            } catch (JSONException ignored) {
            }
        }
        return saved;
    }

    /**
     * Answers with the kept user when it is valid, else fails with an empty user.
     */
    void requestUser(Activity activity, Callback<UserModel> callback) {
        UserModel saved = loadUser();
        if (saved.isValid()) {
            user = saved;
            callback.onResult(new Result<>(Result.SUCCESS, saved));
        } else {
            callback.onResult(new Result<>(Result.FAILURE, saved));
        }
    }

    /**
     * Logs in with a refresh token handed over by another app (the game box); the server answers
     * with the user.
     */
    void login(String refreshToken, String uid, String cloudExt, Callback<OauthModel> callback) {
        HttpRequest.post().url(REFRESH_URL)
                .addBodyParams(DeviceManager.getInstance().getParams(uid)
                        .add("refresh_token", refreshToken)
                        .add("cloud_ext", cloudExt))
                .sendAs(OauthModel.class, callback);
    }

    /**
     * Asks the server for the current user again and keeps its answer; the observers are told after
     * the callback.
     */
    void refreshUser(final Callback<UserModel> callback) {
        final Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", user == null ? "" : user.state);
        HttpRequest.post().url(OAUTH_URL).addBodyParams(params).sendAs(UserResponse.class,
                new Callback<UserResponse>() {
                    @Override
                    public void onResult(Result<UserResponse> result) {
                        if (result.isSuccess() && result.getData().user.isValid()) {
                            // The caller hears before the observers, so a flow that waits on this
                            // refresh (the drawer's ID-card step) ends before a user change closes it.
                            user = result.getData().user;
                            callback.onResult(new Result<>(result, user));
                            saveUser(user);
                        } else {
                            callback.onResult(new Result<>(result, user == null ? new UserModel() : user));
                        }
                    }
                });
    }

    /**
     * A reply holding a user.
     */
    public static class UserResponse implements ResponseParser {
        final UserModel user = new UserModel();

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            return object != null && object.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject object) {
            JSONObject json = object.optJSONObject("user");
            user.parse(json == null ? object : json);
        }
    }
}
