/*
 * Pager adapter that turns coupon JSON entries into one inflated card per page, filling quota,
 * name, description and an optional badge. Pages are plain Views, added to the container on create
 * and removed on destroy.
 */
package coupon;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.m4399.operate.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CouponPagerAdapter extends PagerAdapter {
    private final List<CouponItem> items = new ArrayList<>();

    /**
     * Copies the JSON fields at construction; missing keys become "" for strings and 0 for ints.
     */
    static class CouponItem {
        private final String name;
        private final int quota;
        private final String desc;
        private final String iconTitle;
        private final int iconType;

        public CouponItem(JSONObject coupon) {
            name = coupon.optString("name");
            quota = coupon.optInt("quota");
            desc = coupon.optString("desc");
            iconType = coupon.optInt("icon_type");
            iconTitle = coupon.optString("icon_title");
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Matches by identity because instantiateItem returns the page View itself as the key.
        return view == o;
    }

    private void bindCoupon(CouponItem item, View couponView) {
        TextView quota = couponView.findViewById(ResourceHelper.getId("m4399_ope_id_tv_coupon_quota"));
        TextView name = couponView.findViewById(ResourceHelper.getId("m4399_ope_id_tv_coupon_name"));
        TextView desc = couponView.findViewById(ResourceHelper.getId("m4399_ope_id_tv_coupon_desc"));
        TextView icon = couponView.findViewById(ResourceHelper.getId("m4399_ope_new_coupon_icon"));

        quota.setText(String.valueOf(item.quota));
        name.setText(Html.fromHtml(item.name));
        desc.setText(item.desc);

        // icon_type 0 hides the badge; 1 picks the exclusive shape, and any other non-zero value
        // picks the VIP shape.
        if (item.iconType == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setText(item.iconTitle);
            icon.setBackgroundResource(ResourceHelper.getDrawableId(item.iconType == 1
                    ? "m4399_ope_coupon_shape_icon_available_exclusive"
                    : "m4399_ope_coupon_shape_icon_available_vip"));
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(ResourceHelper.getLayoutId("m4399_ope_vip_coupon_adapter"), container, false);

        // The view must be in the container before it is returned, because the pager uses only
        // what the adapter adds.
        container.addView(view);
        bindCoupon(items.get(position), view);

        return view;
    }

    public void addCoupon(CouponItem couponItem) {
        // The dialog adds all items before setAdapter, so the count is fixed when the pager first
        // reads it.
        items.add(couponItem);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
