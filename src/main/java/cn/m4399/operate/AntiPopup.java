package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A limit window of the heartbeat's answer; a blocking one keeps the user until the server lets go.
 */
public class AntiPopup extends AntiInfo {
    public boolean blocking;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        blocking = json.optInt("blocking") == 1;
    }
}
