/*
 * Player-center page for reporting violations. It binds the web body and exposes itself to page
 * scripts under two names. It builds a navigation bar with a customer-service button and a
 * return-to-game button, then requests the customer-service configuration. The service button
 * starts hidden and is shown only when that request succeeds with a customer entry, whose URL and
 * config are kept for the button's click. Scripts read arg() for request parameters and call
 * onCommitSuccess to close the page.
 */
package cn.m4399.operate.extension.index;

import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import app.ui.NavigationBar;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;
import dialog.CustomerServiceLauncher;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 实现玩家中心页面里，“举报违规”页面的互联功能。
 */
public class ReportViolationDialog extends UserCenterPageDialog {
    /**
     * Both this and serviceUrl are filled only by a successful config response; until then the
     * service button stays hidden.
     */
    private JSONObject serviceConfig;
    private String serviceUrl;
    private Map<String, String> extraParams;
    private String title;

    protected ReportViolationDialog() {
        super(null, false, null, 0);
    }

    private void loadCustomerConfig() {
        Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        // Adds the request function and the current user's state to the device parameters before
        // posting.
        params.put("func", "customer");
        params.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequest.post()
                .url("https://api.example/openapiv2/conf.html")
                .addBodyParams(params)
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        // Needs both a successful result and code 200; any other outcome leaves
                        // the button hidden.
                        if (result.isSuccess() && result.getCode() == 200) {
                            JSONObject json = result.getData().getJson().optJSONObject("customer");
                            // A response without a "customer" object leaves the button hidden and
                            // both fields unchanged.
                            if (json == null) {
                                return;
                            }
                            // Reveals the button that bindBody hid at its end.
                            setVisibleOrGone(ResourceHelper.id("m4399_ope_id_iv_service"), true);
                            serviceUrl = json.optString("enter_url");
                            serviceConfig = json.optJSONObject("config");
                        }
                    }
                });
    }

    @JavascriptInterface
    @Keep
    public String arg() {
        // Produces a JSON object with game_key, state and then one entry per extraParams key, such
        // as {"game_key":"k","state":"s","from":"x"}; a JSONException yields an empty string.
        try {
            JSONStringer stringer = new JSONStringer().object();
            stringer.key("game_key").value(OperateCore.getInstance().getOptions().getGameKey());
            stringer.key("state").value(DeviceManager.getInstance().getUser().state);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    stringer.key(key).value(extraParams.get(key));
                }
            }
            stringer.endObject();
            return stringer.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        // The same object is registered under two names, so scripts can reach arg and
        // onCommitSuccess through either.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");
        // The request is asynchronous; only its response callback can show the service button
        // again.
        loadCustomerConfig();

        new NavigationBar(findViewById(ResourceHelper.id("m4399_ope_id_ll_container")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setTitle(title)
                .addToolsWithBindings(ResourceHelper.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavigationItem(ResourceHelper.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Even when the button is visible, a click does nothing
                                        // unless customer service is enabled in the device config.
                                        if (DeviceManager.getInstance().getConfig().customerService.enabled) {
                                            new CustomerServiceLauncher()
                                                    .openCustomerService(getOwnerActivity(), serviceUrl, serviceConfig);
                                        }
                                    }
                                }),
                        new NavigationBar.NavigationItem(ResourceHelper.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        returnToGame();
                                    }
                                }))
        ;

        // Hidden until loadCustomerConfig's response supplies a customer entry.
        setVisibleOrGone(ResourceHelper.id("m4399_ope_id_iv_service"), false);
    }

    /**
     * Closes this page and the user center windows behind it.
     */
    private void returnToGame() {
        onOutsideClick();
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Called by the page after a report is submitted; it closes the same way as the
        // return-to-game button.
        returnToGame();
    }
}
