/*
 * Entry points for the account flow: login, quick login and checked login each request login
 * labels from LoginManager and pass the answer to their own agreement callback, which may show an
 * AgreementDialog before the login continues. login and quickLogin each drop a repeat call that
 * comes within 2000 ms of the last accepted one, with no callback fired; each keeps its own static
 * timestamp. Error handling sends some codes to a close broadcast and a toast on the UI thread.
 * Loading state is switched through LogoutHelper.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;

import cn.m4399.operate.Callback;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import app.ui.AbsDialog;
import app.ui.MessageDialog;

import org.json.JSONArray;

/**
 * 账户功能，自动登录，手动登录。
 */
public class AccountFlow {
    private static long lastLoginTime;
    private static long lastQuickLoginTime;

    public static void login(Activity ctx, int requestCode, Callback<UserModel> callback) {
        // Uses elapsedRealtime, which is monotonic, so wall-clock changes don't affect the window.
        // E.g. calls at 10000 and 11500 ms: the second is ignored and its callback never fires; a
        // call at 12100 ms is accepted.
        if (SystemClock.elapsedRealtime() - lastLoginTime < 2000) {
            return;
        } else {
            lastLoginTime = SystemClock.elapsedRealtime();
        }
        LoginManager.getInstance().requestLoginLabels(
                new LoginAgreementCallback(ctx, requestCode, callback));
    }

    public static void handleLoginError(final Activity activity, int code, String btnName,
            JSONArray msg) {
        // Errors are shown only while a valid user exists; otherwise the call does nothing.
        if (DeviceManager.getInstance().isUserValid()) {
            switch (code) {
                // Code 104 first runs the close path as code 606 does. It then shows a dialog
                // titled btnName whose single button takes its text from the first entry of msg
                // and quits the game when pressed.
                case 104:
                    AccountFlow.showErrorMessage(activity, 606, "");
                    new MessageDialog(activity, new AbsDialog.DialogBuilder().setTitle(btnName)
                            .setPositiveButton(msg.optJSONObject(0).optString("name"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            SdkInfo.quitGame(activity);
                                        }
                                    })
                    ).show();
                    break;
                default:
                    AccountFlow.showErrorMessage(activity, code, btnName);
                    break;
            }
        }
    }

    public static void quickLogin(Activity ctx, int requestCode, Callback<UserModel> callback) {
        // Same 2000 ms window as login, but measured from a separate timestamp, so a login and a
        // quick login can run back to back.
        if (SystemClock.elapsedRealtime() - lastQuickLoginTime < 2000) {
            return;
        } else {
            lastQuickLoginTime = SystemClock.elapsedRealtime();
        }
        LoginManager.getInstance().requestLoginLabels(
                new QuickLoginAgreementCallback(ctx, requestCode, callback));
    }

    public static void logout() {
        DeviceManager.getInstance().clearUser();
    }

    /**
     * No debounce here. unsupportedCallback reaches LoginManager.switchUser as the dismiss
     * callback through CheckAgreementCallback.
     */
    public static void loginChecked(final Activity ctx, int requestCode,
            Callback<UserModel> loginCallback, Callback<Void> unsupportedCallback) {
        LoginManager.getInstance().requestLoginLabels(
                new CheckAgreementCallback(ctx, requestCode, loginCallback, unsupportedCallback));
    }


    public static void showErrorMessage(Activity activity, int code,
            final String message) {
        boolean needClose = false;
        // Only codes 606 to 609 have any effect; for any other code the message is not shown.
        if (code == 606 || code == 607 || code == 608 || code == 609) {
            needClose = true;
        }

        if (needClose) {
            final Activity targetActivity = activity;
            // The broadcast, the loading reset and the toast are posted to the UI thread, so this
            // method may be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserCenterUtils.sendCloseBroadcast(targetActivity);
                    setLoading(false);
                    UiHelper.showToastText(message);
                }
            });
        }
    }

    public static void checkLogin(Activity ctx, UserModel model, int requestCode,
            Callback<UserModel> callback) {
        LoginManager.getInstance().autoLogin(ctx, model, requestCode, callback);
    }

    public static void setLoading(boolean isLoading) {
        LogoutHelper.logoutAll(isLoading);
    }

    public static void dismissLoading() {
        LogoutHelper.logout();
    }
}
