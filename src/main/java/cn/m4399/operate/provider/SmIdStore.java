package cn.m4399.operate.provider;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;

import java.util.UUID;

/**
 * The custom device id (sent as DEVICE_IDENTIFIER_SM), kept in the SDK's prefs. Made only when
 * the game's config enables it.
 */
class SmIdStore {
    private static final String KEY = "key_sm_id";

    String getId() {
        return Prefs.getString(KEY, "");
    }

    /**
     * Replaces the id by a new one, or drops it when the config disables it.
     */
    void refresh() {
        OperateConfig config = OperateCore.getInstance().getConfig();
        if (config != null && config.isSMEnable()) {
            Prefs.putString(KEY, UUID.randomUUID().toString().replace("-", ""));
        } else {
            Prefs.remove(KEY);
        }
    }
}
