/*
 * Hosts a web page for identity and guardian updates and reacts to messages from its script. The
 * page calls send, or finishActivity on the inner interface, and either one sets verifyOnExit.
 * When the fragment is destroyed with that flag set, it refreshes the user and reruns the
 * anti-addiction check. The flag is shared state written from the script callbacks and read only
 * in onDestroy, so the re-verification happens at teardown rather than when the message arrives.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.Callback;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.LoginCodes;
import cn.m4399.operate.anti.SecondaryDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import dialog.TranslucentFragment;

import model.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends TranslucentFragment {

    /**
     * Starts false, so closing the page without any success message or finishActivity call skips
     * re-verification in onDestroy.
     */
    private boolean verifyOnExit = false;

    /**
     * Refreshes the user asynchronously, then checks the refreshed user. An expired login only
     * shows a toast. Otherwise it broadcasts the close action, finishes login when the check
     * reports success, and dismisses the anti-addiction UI. A failed refresh only shows its
     * message.
     */
    private void verifyAndFinish() {
        DeviceManager.getInstance().refreshUser(new Callback<UserModel>() {
            @Override
            public void onCallback(Result<UserModel> result) {
                if (result.isSuccess()) {
                    DeviceManager.getInstance().getAntiAddiction()
                            .checkUser(result.getData(), false, true, new Callback<AccountResult>() {
                                @Override
                                public void onCallback(Result<AccountResult> result) {
                                    if (LoginCodes.isLoginExpired(result)) {
                                        UiHelper.showToastText(result.getMessage());
                                    } else {
                                        Intent intent = new Intent(SecondaryDialog.CLOSE_ACTION);
                                        // The async result can arrive after the fragment has lost
                                        // its activity, so the broadcast is skipped when there is
                                        // none.
                                        if (null != getActivity()) {
                                            getActivity().sendBroadcast(intent);
                                        }
                                        if (LoginCodes.isLoginSucceeded(result)) {
                                            LoginCodes.finishLogin();
                                        }
                                        DeviceManager.getInstance().getAntiAddiction().dismiss();
                                    }
                                }
                            });
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        });
        // Runs right after the refresh request is issued, not when it completes, so the dismiss
        // callback receives CANCELLED before the check result is known.
        if (DeviceManager.getInstance().getDismissCallback() != null) {
            DeviceManager.getInstance().getDismissCallback().onCallback(Result.CANCELLED);
        }
    }

    @Override
    public void onDestroy() {
        if (verifyOnExit) {
            verifyAndFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The inner interface is exposed as android and the fragment itself, through its send
        // method, as AppBridge.
        webView.addJsInterface(new ForeignJsInterface(), "android");
        // H5 向 Android 端发送消息
        webView.addJsInterface(ForeignFragment.this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    @JavascriptInterface
    public void send(String message) {
        // Malformed JSON is only printed and leaves the flag unchanged. A missing name becomes an
        // empty string, which matches none of the three events.
        try {
            JSONObject messageObject = new JSONObject(message);
            String name = messageObject.optString("name", "");
            /* 外区身份认证成功*/
            if ("sec:abroad/realname/success".equals(name)
                    /* 外区监护人修改成功*/
                    || "sec:guardian/updated".equals(name)
                    /* 外区修改认证信息成功*/
                    || "sec:realname/updated".equals(name)) {
                // Only arms the flag; the refresh and check wait for onDestroy.
                verifyOnExit = true;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so script calls can write the outer flag and call close directly.
     */
    @Keep
    private class ForeignJsInterface {

        @JavascriptInterface
        public void finishActivity(String msg) {
            // The flag is set before close so a destroy that follows will see it; msg is not used.
            verifyOnExit = true;
            close();
        }

        @JavascriptInterface
        public String device() {
            // Gives the page the device uid from DeviceManager.
            return DeviceManager.getInstance().getUid();
        }

    }
}
