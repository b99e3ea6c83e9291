/*
 * Parses the "pay" section of a config reply into payment settings, with defaults for order
 * lifetime and support QQ. The channel list and channel mode are set separately by applyChannels
 * from a PayConfigParser.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Payment channel info
 */
public class PayConfig implements ResponseParser {

    public PayChannelInfo currency;
    public int orderLifetime;
    public String gameUnion;
    public String customerTel;
    public String customerQq;
    public String commonProblemUrl;
    public boolean bzTestSwitched;
    public String bzTestUrl;
    public String couponSelectUrl;
    /**
     * Starts as an empty list, so toString can join it before applyChannels runs.
     */
    List<PayChannel> channelList = new ArrayList<>();
    int channelMode;

    public void applyChannels(PayConfigParser payConfig) {
        // Stores a reference to the parser's list, so later changes through either one are seen by
        // both.
        channelList = payConfig.configs;
        channelMode = payConfig.permNum;
    }

    @Override
    public boolean isSuccess(int rawCode, JSONObject object) {
        // Success is decided by CodeCheckMatcher with the keys "result" and "pay".
        return new CodeCheckMatcher().require("result", "pay").matches(object);
    }

    @Override
    public void parse(JSONObject object) {
        // parse expects a "pay" object; if it is missing, pay is null and the reads below throw
        // NullPointerException.
        JSONObject pay = object.optJSONObject("pay");
        currency = new PayChannelInfo(pay);
        // A missing lifetime defaults to 48.
        orderLifetime = pay.optInt("pay_order_lifetime", 48);
        gameUnion = pay.optString("game_union");
        customerTel = pay.optString("customer_tel");
        // A missing QQ falls back to a string resource.
        customerQq = pay.optString("customer_qq",
                ResourceHelper.getString(ResourceHelper.getStringRes("m4399_ope_pay_help_qq_value")));
        commonProblemUrl = pay.optString("common_problem_url");
        // Only the value 1 turns the switch on; 0, 2 or a missing value leave it off.
        bzTestSwitched = pay.optInt("virtual_recharge_switch", 0) == 1;
        bzTestUrl = pay.optString("virtual_recharge_url");
        couponSelectUrl = pay.optString("coupon_select_url");
    }

    @NonNull
    @Override
    public String toString() {
        return "PayApi {" +
                "\n\tcurrency=" + currency +
                "\n\torderLifetime=" + orderLifetime +
                "\n\tbzTestSwitched=" + bzTestSwitched +
                "\n\tbzTestUrl=" + bzTestUrl +
                "\n\tchannelList=" + TextUtils.join("\n\t", channelList) +
                "\n\t}";
    }
}
