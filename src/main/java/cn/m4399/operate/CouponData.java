/*
 * Parses a coupon server reply into a usable list and an unusable list, and accepts it only when
 * the JSON code is 200.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coupons datas.
 *
 */
public class CouponData {
    /**
     * Starts empty and is filled by CouponList.parse.
     */
    public CouponList coupons = new CouponList();

    /**
     * Coupons datas.
     *
     * @see #parse(JSONObject)
     */
    public static class CouponList implements ResponseParser {
        /**
         * Filled in order: the "best" coupon if present, then "useAbleList", then
         * "vipUseAbleList". parse appends without clearing, so parsing twice repeats entries.
         */
        public List<Coupon> usable = new ArrayList<>();
        public List<Coupon> unusable = new ArrayList<>();

        /**
         * Parses the best, usable, vip usable and unusable coupons.
         *
         * @param json json to parse.
         */
        @Override
        public void parse(JSONObject json) {
            // A null reply leaves both lists as they were.
            if (json != null) {
                // Parse best usable coupon.
                JSONObject best = json.optJSONObject("best");
                if (best != null) {
                    Coupon coupon = new Coupon();
                    coupon.parseJson(best);
                    usable.add(coupon);
                }

                // Parse other usable.
                JSONArray array = json.optJSONArray("useAbleList");
                // A missing or empty array adds nothing; every index of a non-empty one becomes a
                // Coupon.
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        Coupon coupon = new Coupon();
                        coupon.parseJson(array.optJSONObject(i));
                        usable.add(coupon);
                    }
                }
                JSONArray vipArray = json.optJSONArray("vipUseAbleList");
                if (vipArray != null && vipArray.length() > 0) {
                    for (int i = 0; i < vipArray.length(); i++) {
                        Coupon coupon = new Coupon();
                        coupon.parseJson(vipArray.optJSONObject(i));
                        usable.add(coupon);
                    }
                }

                // Parse unusable coupons.
                JSONArray unUseArray = json.optJSONArray("unUseAbleList");
                if (unUseArray != null && unUseArray.length() > 0) {
                    for (int i = 0; i < unUseArray.length(); i++) {
                        Coupon coupon = new Coupon();
                        coupon.parseJson(unUseArray.optJSONObject(i));
                        unusable.add(coupon);
                    }
                }
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Only the JSON code counts, not the HTTP code; a missing "code" reads as 0 and fails.
            return json.optInt("code") == 200;
        }
    }
}
