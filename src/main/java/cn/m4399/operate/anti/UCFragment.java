/*
 * Web page fragment that lets page scripts query the client through a JavaScript object named
 * clientNegotiation. The answer is JSON with the platform, device model, OS release, SDK name and
 * version, game client id and flags.
 */
package cn.m4399.operate.anti;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.provider.DeviceManager;
import dialog.TranslucentFragment;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends TranslucentFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The interface is registered before the superclass view setup runs.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * JS与客户端交互接口.
     */
    @Keep
    private static class Negotiation {

        @JavascriptInterface
        public String getClient() {
            JSONStringer stringer = new JSONStringer();
            try {
                return stringer
                        .object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(DeviceManager.getSdkVersion())
                        .key("appId").value(DeviceManager.getInstance().getConfig().game.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when JSON building fails, so the page still receives a valid empty
            // object.
            return "{}";
        }
    }
}
