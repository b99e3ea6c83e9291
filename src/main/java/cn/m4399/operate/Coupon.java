/*
 * Holds one coupon's fields, copied from a JSON object by parseJson, and renders most of them as
 * text through toString.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/** Coupon info. */
public class Coupon {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public String limitGames; // 适用游戏
    public int status;        // 优惠券领取状态
    public int iconType;
    public String iconTitle;  // 适用角标

    /**
     * Read from the "expire" key as a long, apart from the string expireTime; toString leaves out
     * both this and iconType.
     */
    public long expire;

    /**
     * Missing keys fall back to defaults: empty strings for id, name, expireTime and limitGames,
     * and 0 for the int fields and expire. The one-argument optString used for icon_title also
     * gives an empty string when the key is absent.
     */
    public void parseJson(JSONObject json) {
        id = json.optString("id", "");
        name = json.optString("name", "");
        quota = json.optInt("quota", 0);
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time", "");
        limitGames = json.optString("limit_games", "");
        status = json.optInt("status");
        expire = json.optLong("expire");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", limitGames='" + limitGames + '\'' +
                ", status=" + status +
                ", iconTitle=" + iconTitle +
                '}';
    }
}
