package cn.m4399.operate.recharge.coupon;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.dialog2.ViceDialog;

/**
 * The coupon choice of a recharge (the pay config's coupon_select_url): a vice page in the pay
 * theme, whose bridge tells the page it is the pay source.
 */
public class RechargeCouponDialog extends ViceDialog {

    public RechargeCouponDialog(@NonNull Activity activity, String url) {
        super(activity, url, false, 2, true);
    }
}
