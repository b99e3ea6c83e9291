/*
 * Checks that a payconfig answer carries code 200 and a result. It then reads the offered count
 * and the channel list from the object the parser is given.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay server's "payconfig" answer: the union's channels and how many of them are offered.
 */
public class PayConfigParser implements ResponseParser {
    List<PayChannel> configs = new ArrayList<>();
    int permNum;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return object != null && object.optInt("code") == 200 && object.has("result");
    }

    @Override
    public void parse(JSONObject result) {
        permNum = result.optInt("perm_num");
        JSONArray channels = result.optJSONArray("channels");
        // A missing channels array leaves configs empty, and entries that are not objects are
        // skipped.
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject o = channels.optJSONObject(i);
            if (o != null) {
                configs.add(new PayChannel(o));
            }
        }
    }
}
