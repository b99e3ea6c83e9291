/*
 * Fetches the ClientConfig from the server and keeps it in memory. loadConfig and
 * loadCurrentConfig answer from the cache when it has providers. Otherwise requestConfig sends a
 * GET to the signed config URL, has the response parsed into a ClientConfig, and caches the result
 * only when it succeeds with providers. reset clears the cache and requests again with reset=true.
 */
package app.login;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Analytics;
import cn.m4399.operate.StatsEvent;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

class ConfigLoader {
    /**
     * Set only inside requestConfig when a successful result has providers. reset clears it.
     */
    private ClientConfig cachedConfig;
    /**
     * Built once on first use, so later changes to the client id, secret or server address are not
     * reflected.
     */
    private String cachedUrl;

    /**
     * 尝试向业务服务器获取 用户配置参数（三方SDK的appID、秘钥等）
     *
     * @param callback first arg: 当前该配置信息是否成功获取
     */
    private void requestConfig(final Callback<ClientConfig> callback, boolean reset) {
        HttpRequest.get().url(getConfigUrl())
                .addParam("reset", String.valueOf(reset))
                .sendAs(ClientConfig.class, new Callback<ClientConfig>() {
                    @Override
                    public void onResult(Result<ClientConfig> result) {
                        Logger.debugLongFormatted("****** 1.1.1 Init config callback: %s", result);
                        Logger.info("====== 1.1.1 Init config callback: %s", result.isSuccess());

                        if (result.isSuccess()) {
                            ClientConfig clientConfig = result.getData();
                            // A successful response without providers is replaced by a failure
                            // with code 180 and the missing-config message. It is reported and
                            // passed to the callback, and the cache is left unchanged.
                            if (!clientConfig.hasProviders()) {
                                final Result<ClientConfig> parseErr = new Result<>(180,
                                        false, ResourceHelper.getStringId("m4399_login_error_config_miss"));
                                reportResult(parseErr);
                                callback.onResult(parseErr);
                                return;
                            }
                            cachedConfig = clientConfig;
                        } else {
                            reportResult(result);
                        }
                        // Failures are reported to analytics before the callback runs. Successes
                        // reach the callback unchanged after caching.
                        callback.onResult(result);
                    }
                });
    }

    private void reportResult(Result<?> result) {
        Analytics.report(new StatsEvent()
                .setAction("get_config")
                .setResult(result)
                .build());
    }

    private String getConfigUrl() {
        if (cachedUrl == null) {
            String clientId = LoginSdk.getInstance().getClientId();
            String packageName = SdkInfo.getPackageName();
            String customer = LoginSdk.getInstance().getClientSecret();

            // The signature covers only the client id and package name. The client secret travels
            // as the customer query parameter.
            cachedUrl = ConfigUrls.getBaseUrl() + "/onekey/sdk/android/v2.0/passport-config.html?clientId="
                    + clientId + "&packageName=" + packageName + "&customer=" + customer +
                    "&sign=" + ConfigUrls.sign(clientId, packageName);
        }

        return cachedUrl;
    }

    /**
     * The cache is cleared before the request, so loads made while it is in flight also go to the
     * network. The callback here only logs.
     */
    void reset() {
        cachedConfig = null;
        requestConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger.debugLongFormatted("****** 6 reset client config: %s", cachedConfig);
            }
        }, true);
    }

    /**
     * 尝试向业务服务器获取 用户配置参数（三方SDK的appID、秘钥等）
     *
     * @param callback first arg: 当前该配置信息是否成功获取
     */
    void loadConfig(final Callback<ClientConfig> callback) {
        if (cachedConfig != null && cachedConfig.hasProviders()) {
            Logger.debugLongFormatted("1.1.2 ****** Use cached client config: %s", cachedConfig);
            Logger.debug("1.1.2 ====== Use cached client config");
            // A cache hit answers synchronously on the calling thread with code 0 and the cached
            // object.
            callback.onResult(new Result<>(0, true, "", cachedConfig));
            return;
        }

        requestConfig(callback, false);
    }

    /**
     * 尝试向缓存/业务服务器获取 用户配置参数（三方SDK的appID、秘钥等）
     *
     * @param callback first arg: 当前该配置信息是否成功获取
     */
    void loadCurrentConfig(final Callback<ClientConfig> callback) {
        if (cachedConfig != null && cachedConfig.hasProviders()) {
            Logger.debugLongFormatted("****** 1.1.3 Use current client config: %s", cachedConfig);
            Logger.debug("====== 1.1.3 Use current client config");
            callback.onResult(new Result<>(0, true, "", cachedConfig));
            return;
        }

        requestConfig(callback, false);
    }
}
