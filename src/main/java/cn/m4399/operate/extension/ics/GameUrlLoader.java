/*
 * Asks the gateway for the page URL of a given type while a progress dialog is shown. The request
 * body is the device parameter map plus type, the user's state and top_bar=1. The response is
 * parsed into GameUrlInfo. The dialog is dismissed on every result. The caller's callback runs
 * only on success; on failure the result message is shown as a toast.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import app.ui.ProgressDialog;

import java.util.HashMap;

import model.Result;

import org.json.JSONObject;

public class GameUrlLoader {
  public static void requestGameUrl(
      final Activity activity, String type, final Callback<GameUrlInfo> callback) {
    final ProgressDialog loadingDialog =
        new ProgressDialog(activity, ResourceHelper.getStringRes("m4399_ope_loading"));
    loadingDialog.show();

    HashMap<String, String> params = DeviceManager.getInstance().getParamsMap();
    params.put("type", type);
    params.put("state", DeviceManager.getInstance().getUser().state);
    // "1" is sent as top_bar on every request.
    params.put("top_bar", "1");

    HttpRequest.post()
        .url("https://gateway.example/openapiv2/game-geturl.html")
        .addBodyParams(params)
        .sendAs(
            GameUrlInfo.class,
            new Callback<GameUrlInfo>() {
              @Override
              public void onResult(Result<GameUrlInfo> result) {
                loadingDialog.dismiss();
                if (result.isSuccess()) {
                  callback.onResult(result);
                } else {
                  UiHelper.showToastText(result.getMessage());
                }
              }
            });
  }

  public static class GameUrlInfo implements ResponseParser {
    public String title;
    public String url;

    @Override
    public void parse(JSONObject json) {
      // Missing fields become empty strings, not null.
      title = json.optString("title", "");
      url = json.optString("url", "");
    }

    @Override
    public boolean isSuccess(int code, JSONObject rawData) {
      // Success depends only on the body's "code" being 200. The code argument is not consulted.
      return (rawData.optInt("code") == 200);
    }
  }
}
