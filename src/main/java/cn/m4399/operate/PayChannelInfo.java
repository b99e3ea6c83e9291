package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The game's currency as the pay config names it: its name and how many units one yuan buys.
 */
public class PayChannelInfo {
    public final String name;
    public final int rate;

    public PayChannelInfo(JSONObject pay) {
        name = pay.optString("currency_name");
        rate = pay.optInt("currency_rate", 1);
    }

    @NonNull
    @Override
    public String toString() {
        return name + "x" + rate;
    }
}
