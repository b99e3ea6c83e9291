/*
 * Web page fragment that exposes the current user's uid, access token and game client id to page
 * scripts as JSON through a JavaScript object named operateSDK. The interface is added before the
 * superclass view setup runs.
 */
package cn.m4399.operate.anti;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import dialog.TranslucentFragment;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends TranslucentFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * JS 与客户端交互接口.
     */
    @Keep
    private static class BBSJsInterface {

        @JavascriptInterface
        public String getUser() {
            // If building the JSON fails, an empty string is returned instead of an object.
            UserModel user = DeviceManager.getInstance().getUser();
            String ui = "";
            try {
                ui = new JSONStringer()
                        .object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(DeviceManager.getInstance().getConfig().game.clientId)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ui;
        }
    }
}
