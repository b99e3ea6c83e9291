package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

/**
 * Two requests run in sequence, the base config and then the union channels. payConfig is set only
 * after both succeed.
 */
public class PayConfigLoader {
    private static final String payConfigUrl = PayConfig.payNotifyUrl + "?ac=payconfig";
    public PayConfig2 payConfig;

    private void requestUnionConfig(final PayConfig2 config, final Callback<PayConfig2> callback) {
        HttpRequest.post().url(payConfigUrl)
                .addBodyParam("game_union", config.gameUnion)
                .addBodyParam("sdk_version", DeviceManager.getSdkVersion())
                .sendAs(PayConfigParser.class, new Callback<PayConfigParser>() {
                    @Override
                    public void onResult(Result<PayConfigParser> response) {
                        if (response.isSuccess()) {
                            config.applyChannels(response.getData());
                            // Channels are applied to the first response's object, and that same
                            // object is cached and returned.
                            payConfig = config;

                            callback.onResult(new Result<>(Result.SUCCESS, config));
                        } else {
                            // The failure from the union request is passed on as a PayConfig2
                            // response.
                            callback.onResult(new Result<PayConfig2>(response));
                        }
                    }
                });
    }

    void fetchConfig(final Callback<PayConfig2> callback) {
        Map<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("func", "pay");
        System.currentTimeMillis();

        HttpRequest.post().url("https://api.example/openapiv2/conf.html")
                .addBodyParams(params)
                .sendAs(PayConfig2.class, new Callback<PayConfig2>() {
                    @Override
                    public void onResult(Result<PayConfig2> response) {
                        if (response.isSuccess()) {
                            requestUnionConfig(response.getData(), callback);
                        } else {
                            // A failure in the first request is passed straight through, and the
                            // union request is never made.
                            callback.onResult(response);
                        }
                    }
                });
    }

    public void loadConfig(final Callback<PayConfig2> callback) {
        fetchConfig(callback);
    }
}
