/*
 * Shows a dialog asking the user to log in, when the config enables it. showInterceptPopup posts
 * the device params, the user state and a fixed key to a label endpoint, parses the reply into
 * InterceptInfo, and shows InterceptDialog with the server's title, button and content, or with
 * built-in strings if the request failed. The positive button starts AccountFlow.login when the
 * network is connected. The dialog observes LoginManager and dismisses itself when a valid user is
 * reported, or on any user report when dismissOnLogin is set.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Popup that asks the user to log in.
 */
public class LoginInterceptPopup {
    private static void requestLabels(Callback<InterceptInfo> onInfo) {
        // The state and popup key are added to the map returned by DeviceManager before it is sent
        // as body params.
        HashMap params = DeviceManager.getInstance().getParamsMap();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        HttpRequest.post()
                .url("https://m.4399api.com/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(InterceptInfo.class, onInfo);
    }

    /**
     * Shows the login popup if it is enabled in the config.
     */
    public static void showInterceptPopup(final Activity activity) {
        if (!DeviceManager.getInstance().getConfig().loginPopup.enabled) {
            return;
        }
        requestLabels(new Callback<InterceptInfo>() {
            @Override
            public void onResult(Result<InterceptInfo> result) {
                // The dialog is shown whether or not the request succeeded; a failed result makes
                // it use the fallback strings.
                new InterceptDialog(activity, result).show();
            }
        });
    }

    private static void requestLogin(Activity activity) {
        // The login result is not used here; the dialog closes itself through its LoginManager
        // observer instead.
        AccountFlow.login(activity, 10, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> uiResult) {

            }
        });
    }

    private static class InterceptInfo implements ResponseParser {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int httpCode, JSONObject data) {
            // The response is accepted when CodeCheckMatcher finds code 200 and a result entry in
            // it.
            return new CodeCheckMatcher()
                    .expect(200, "code")
                    .require("result")
                    .matches(data);
        }

        @Override
        public void parse(JSONObject data) {
            content = data.optString("content");
            title = data.optString("title");
            JSONArray buttons = data.optJSONArray("buttons");
            if (buttons == null) {
                return;
            }
            // Only the first button is read. A missing array or first entry leaves the button name
            // and func null.
            JSONObject button = buttons.optJSONObject(0);
            if (button == null) {
                return;
            }
            buttonName = button.optString("name");
            buttonFunc = button.optString("func");
        }
    }

    private static class InterceptDialog extends MessageDialog implements Observer {
        private InterceptDialog(final Activity activity, Result<InterceptInfo> info) {
            // Title, button label and content each fall back to a resource string only when the
            // request failed. A successful reply with an empty field is shown as it came.
            super(activity, new AbsDialog.DialogBuilder()
                            .setTitle(info.isOk()
                                    ? info.getData().title
                                    : ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_account_intercept_dialog_title")))
                            .setPositiveButton(info.isOk()
                                            ? info.getData().buttonName
                                            : ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_account_intercept_dialog_action")),

                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (ActivityUtils.isNetworkConnected()) {
                                                requestLogin(activity);
                                            } else {
                                                UiHelper.showToast(ResourceUtils.getStringId("m4399_network_error_no_connection"));
                                            }
                                        }
                                    }),
                    info.isOk()
                            ? info.getData().content
                            : ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_account_intercept_dialog_content")));

            // This registration is paired with deleteObserver in dismiss.
            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            // The observer is removed before super.dismiss, so it is unregistered even if
            // dismissing throws.
            LoginManager.getInstance().deleteObserver(this);
            // Dismiss the dialog safely.
            try {
                super.dismiss();
            } catch (Throwable ignored) {

            }
        }

        @Override
        public void update(Observable o, Object arg) {
            if (!(arg instanceof UserModel)) {
                return;
            }
            UserModel user = (UserModel) arg;
            // A valid user always closes the dialog; an invalid one closes it only when
            // dismissOnLogin is set.
            if (user.isValid() || DeviceManager.getInstance().getConfig().loginPopup.dismissOnLogin) {
                dismiss();
            }
        }
    }
}
