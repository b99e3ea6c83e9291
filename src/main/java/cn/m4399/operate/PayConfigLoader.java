/*
 * Loads the pay configuration through two chained POST requests. fetchConfig posts the device
 * params with func=pay to get a PayConfig. Only on success does requestUnionConfig post that
 * config's gameUnion and the SDK version, then merge the returned channels into the same
 * PayConfig. On full success the merged config is stored in payConfig and given to the callback; a
 * failure at either step goes to the callback and leaves payConfig as it was.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

public class PayConfigLoader {
    /**
     * The union request targets the pay notify URL with the query ac=payconfig appended.
     */
    private static final String payConfigUrl = PayApi.payNotifyUrl + "?ac=payconfig";
    public PayConfig payConfig;

    private void requestUnionConfig(final PayConfig config, final Callback<PayConfig> callback) {
        HttpRequest.post().url(payConfigUrl)
                .addBodyParam("game_union", config.gameUnion)
                .addBodyParam("sdk_version", DeviceManager.getSdkVersion())
                .sendAs(PayConfigParser.class, new Callback<PayConfigParser>() {
                    @Override
                    public void onResult(Result<PayConfigParser> response) {
                        if (response.isSuccess()) {
                            config.applyChannels(response.getData());
                            // payConfig is assigned only after the channels are merged, so it
                            // never holds a half-built config from this path.
                            payConfig = config;

                            callback.onResult(new Result<>(Result.SUCCESS, config));
                        } else {
                            // The failure from the union request is passed on as a PayConfig
                            // response.
                            callback.onResult(new Result<PayConfig>(response));
                        }
                    }
                });
    }

    void fetchConfig(final Callback<PayConfig> callback) {
        Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("func", "pay");

        HttpRequest.post().url("https://api.example/openapiv2/conf.html")
                .addBodyParams(params)
                .sendAs(PayConfig.class, new Callback<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> response) {
                        if (response.isSuccess()) {
                            requestUnionConfig(response.getData(), callback);
                        } else {
                            // A failure of the first request goes straight to the caller, and no
                            // union request is sent.
                            callback.onResult(response);
                        }
                    }
                });
    }

    public void loadConfig(final Callback<PayConfig> callback) {
        fetchConfig(callback);
    }
}
