/*
 * Builds the device and game description sent with requests, as a JSON string. It puts that string
 * in request params either as-is under "device" or encoded under "env", depending on the encrypted
 * flag set during config loading. Hardware fields are added only when the key_need_agree
 * preference is false; it defaults to true. init must run before use, because it sets the game
 * version, starts the canal and udid stores, and applies any device model override.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.CachedValue;
import cn.m4399.operate.Device;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.PrefsUtil;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import model.RequestParams;
import cn.m4399.operate.SdkInfo;

class DeviceInfoProvider {
    private String gameVersion;
    final SmIdStore smIdStore;
    private String model;
    private String version;

    // Uid for cloud.
    private String uid;

    private final CanalProvider canalProvider;
    private final GameUdidStore udidHolder;
    private final UdidProvider udidProvider;
    private final NetworkTypeCache networkTypeCache;
    private final EnvEncoder envHelper;
    /**
     * False until ConfigLoadTask's first step sets it, so params built earlier always use the
     * plain "device" key.
     */
    boolean encrypted;
    private String cachedSize;

    /**
     * The network type is fetched through Device.getNetworkType; CachedValue receives 60 * 1000,
     * that is 60000.
     */
    static class NetworkTypeCache extends CachedValue<String> {
        public NetworkTypeCache() {
            super(60 * 1000);
        }

        @Override
        protected String load() {
            return Device.getNetworkType();
        }
    }

    DeviceInfoProvider() {
        model = Device.model;
        version = Device.osVersion;
        // Stays empty until init reads the app version name.
        gameVersion = "";
        networkTypeCache = new NetworkTypeCache();

        smIdStore = new SmIdStore();
        canalProvider = new CanalProvider();
        udidHolder = new GameUdidStore();
        udidProvider = new UdidProvider();
        envHelper = new EnvEncoder();
    }

    /**
     * Uses "env" only when encryption is on and encode returns a non-null value; otherwise it
     * falls back to "device" with the raw JSON.
     */
    private RequestParams<String, String> buildParams(String deviceInfo) {
        final RequestParams<String, String> params = new RequestParams<>();
        if (encrypted) {
            String envId = envHelper.encode(deviceInfo);
            if (envId != null) {
                params.put("env", envId);
            } else {
                params.put("device", deviceInfo);
            }
        } else {
            params.put("device", deviceInfo);
        }
        return params;
    }

    /**
     * Returns the stringer with its object still open, so buildUidJson can append UID before
     * closing it.
     */
    private JSONStringer buildDeviceJson() throws JSONException {
        final DeviceManager device = DeviceManager.getInstance();
        final OperateConfig config = OperateCore.getInstance().getConfig();

        //@formatter:off
        final JSONStringer stringer = new JSONStringer()
            .object()
            .key("DEVICE_IDENTIFIER").value(getUdid())
            .key("PLATFORM_TYPE").value("Android")
            // SDK 版本号
            .key("SDK_VERSION").value(DeviceManager.getSdkVersion())
            // gameKey
            .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
            // App版本
            .key("GAME_VERSION").value(gameVersion)
            // 包名
            .key("BID").value(ViewInflater.getContext().getPackageName())
            // 运行环境
            .key("RUNTIME").value(ApkUtils.getRuntime())
            // 渠道标识
            .key("CANAL_IDENTIFIER").value(canalProvider.getCanal())
            // u值
            .key("UDID").value(udidHolder.get())
            // 是否为开发模式
            .key("DEBUG").value(config == null ? "" : String.valueOf(config.isDebugEnabled()))
            // 盒子版本
            .key("GAME_BOX_VERSION").value(SdkInfo.getBoxVersionName())
            // VIP 信息
            .key("VIP_INFO").value(device.getUser() == null ? "" : device.getUser().vipInfo)
            // 团队
            .key("TEAM").value(device.getConfig() != null && device.getConfig().team != null ? device.getConfig().team.id : "");

        // 游戏服 id
         final String server = device.getUser() == null ? "" : device.getUser().server;
         // SERVER_SERIAL is written only when the user has a non-empty server value.
         if (!TextUtils.isEmpty(server)) {
             stringer.key("SERVER_SERIAL").value(server);
         }

        // 需要同意隐私政策时，不传设备信息
        if (Prefs.getBoolean("key_need_agree", true)) {
            // A missing preference counts as true, so until consent is recorded only the SDK, game
            // and account fields go out.
            return stringer;
        }
        stringer
                // 屏幕
                .key("SCREEN_RESOLUTION").value(screenResolution())
                // 设备型号
                .key("DEVICE_MODEL").value(model)
                // 设备型号版本
                .key("DEVICE_MODEL_VERSION").value(version)
                // 系统版本
                .key("SYSTEM_VERSION").value(Device.osVersion)
                // 网络类型
                .key("NETWORK_TYPE").value(networkTypeCache.get());

        // 自定义设备标识
        final String smId = PrefsUtil.getString("game_mock_sm_key", smIdStore.getId());
        if (!TextUtils.isEmpty(smId)) {
            stringer.key("DEVICE_IDENTIFIER_SM").value(smId);
        }
        //@formatter:on

        return stringer;
    }

    /**
     * Returns "{}" if building the JSON throws.
     */
    private String buildUidJson(final String uid) {
        try {
            return buildDeviceJson()
                    .key("UID").value(uid)
                    .endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Computed once and reused, e.g. a width of 1080 and a height of 2340 give "1080*2340"; later
     * screen changes are not picked up.
     */
    private String screenResolution() {
        if (cachedSize != null) {
            return cachedSize;
        }
        cachedSize = ResourceHelper.screenWidth() + "*" + ResourceHelper.screenHeight();
        return cachedSize;
    }

    /**
     * A subset without device identifiers or consent-dependent fields, sent as the body of the
     * first config request.
     */
    String sdkInfoJson() {
        final OperateConfig config = OperateCore.getInstance().getConfig();
        try {
            //@formatter:off
            return new JSONStringer()
                .object()
                // SDK 版本号
                .key("SDK_VERSION").value(DeviceManager.getSdkVersion())
                // gameKey
                .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                // App版本
                .key("GAME_VERSION").value(gameVersion)
                // 包名
                .key("BID").value(ViewInflater.getContext().getPackageName())
                // 运行环境
                .key("RUNTIME").value(ApkUtils.getRuntime())
                // 渠道标识
                .key("CANAL_IDENTIFIER").value(canalProvider.getCanal())

                .endObject().toString();
            //@formatter:on
        } catch (final JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * In cloud mode with a non-empty uid, the raw uid is returned instead of JSON. Otherwise the
     * full device JSON is built around the signed-in user's uid, or around "" when there is none.
     */
    String getUid() {
        final boolean forCloud =
                getGameConfig() != null && getGameConfig().isForCloud()
                        && !TextUtils.isEmpty(uid);
        if (forCloud) {
            return uid;
        }

        final UserModel user = DeviceManager.getInstance().getUser();
        return buildUidJson(user != null && user.uid != null ? user.uid :
                "");
    }

    void init() {
        // When agreeing the policy
        if (!Prefs.getBoolean("key_need_agree", true)) {
            // The sm id is refreshed only after the policy has been agreed, matching the consent
            // gate in buildDeviceJson.
            smIdStore.refresh();
        }

        canalProvider.init();
        udidHolder.init();
        loadDeviceModel();
        gameVersion = SdkInfo.getVersionName();

        // Logged last, so the output reflects the game version and the store values set above.
        Logger.debugLongFormatted("DeviceProvider had init: %s", getUid());
    }

    /**
     * An optional JSON file overrides model and version. A missing "model" keeps the current
     * model, but a missing "version" sets version to "". Carriage returns, newlines and tabs are
     * stripped before parsing, and a parse error leaves both unchanged.
     */
    void loadDeviceModel() {
        // Get custom device model.
        final String alt = "/mnt/sdcard/model.json";
        if (FileUtils.exists(alt)) {
            final String data = FileUtils.read(alt);
            if (!TextUtils.isEmpty(data)) {
                try {
                    final JSONObject mock =
                            new JSONObject(data.replaceAll("[\r\n\t]", ""));
                    model = mock.optString("model", model);
                    version = mock.optString("version", "");
                } catch (final JSONException e) {
                    Logger.debugLong(e.getMessage());
                }
            }
        }
    }

    String getCanal() {
        return canalProvider.getCanal();
    }

    /**
     * Always builds the JSON around the given uid, even in cloud mode.
     */
    RequestParams<String, String> getParamsFor(String uid) {
        return buildParams(buildUidJson(uid));
    }

    RequestParams<String, String> getParams() {
        return buildParams(getUid());
    }

    /**
     * Empty when encryption is off; otherwise the uid text from getUid is encoded.
     */
    String getEnvId() {
        return encrypted ? envHelper.encode(getUid()) : "";
    }

    void setUdid(String udid) {
        udidHolder.set(udid);
    }

    /**
     * The SDK-level identifier, sent as DEVICE_IDENTIFIER, differs from getDeviceUdid, which reads
     * the game store sent as UDID.
     */
    String getUdid() {
        return udidProvider.getUdid();
    }

    String getModel() {
        return model;
    }

    OperateConfig getGameConfig() {
        return OperateCore.getInstance().getConfig();
    }

    String getDeviceUdid() {
        return udidHolder.get();
    }
}
