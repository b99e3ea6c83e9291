package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * One pay channel of the game's union, as the pay server's "payconfig" lists it.
 */
public class PayChannel {
    public final String id;
    public final String name;

    PayChannel(JSONObject o) {
        id = o.optString("id");
        name = o.optString("name");
    }

    @NonNull
    @Override
    public String toString() {
        return id + ":" + name;
    }
}
