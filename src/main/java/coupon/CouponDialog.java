/*
 * Fetches a list of VIP coupons for the current user and, when the request succeeds, shows them in
 * a paged dialog whose buttons act on server-given "func" codes. showVipCoupons posts device
 * parameters, the user's state, the game key and a stored "connects" string; CouponResponse parses
 * the reply and saves any new "connects" object under a per-user key, so the next request sends it
 * back. VipCouponDialog reads the parsed reply through a static field, builds a ViewPager of
 * coupons, lays out buttons from the config and records a click-trace payload. A failed request,
 * and every dismissal of the dialog, both call fetchCoupon on the other CouponDialog class.
 */
package coupon;

import android.app.Activity;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.SdkKeyBuilder;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.coupon.UnderlinePageIndicator;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponDialog {

    /**
     * Parser handed to HttpRequest.sendAs; isSuccess decides whether the reply counts as success,
     * and parse fills the fields from the object it is given.
     */
    private static class CouponResponse implements ResponseParser {
        String title;
        JSONArray coupons;

        String cancelName;
        String cancelUrl;
        String cancelFunc;
        String okName;
        String okUrl;
        String okFunc;

        JSONObject config;
        JSONObject cancelButton;
        JSONObject okButton;
        JSONObject closeButton;

        @Override
        public boolean isSuccess(int i, JSONObject jsonObject) {
            JSONObject connectBack = jsonObject.optJSONObject("connects");
            if (connectBack != null) {
                Prefs.putString(connectsKey(), String.valueOf(connectBack));
            }
            return (jsonObject.optInt("code") == 200) && !jsonObject.isNull("result");
        }

        @Override
        public void parse(JSONObject resultObj) {
            coupons = resultObj.optJSONArray("coupons");
            config = resultObj.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }
                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }
                closeButton = config.optJSONObject("btn_x");
            }
        }
    }

    private static class VipCouponDialog extends AbsDialog {
        /**
         * Static, so each new dialog overwrites it and all listeners read the latest reply, not
         * one tied to their own instance.
         */
        private static CouponResponse response;

        /**
         * Index of the page now shown; it starts at 0 and is updated only by onPageSelected. The
         * coupon actions use it to pick the coupon id.
         */
        private int currentPage;

        /**
         * JSON string sent with click traces; built in bindBody and then extended with "coupon_id"
         * and "goto" by the coupon actions.
         */
        private String payload;

        private VipCouponDialog(Activity activity, CouponResponse response) {
            super(activity, new AbsDialog.DialogBuilder()
                    .setLayout(ResourceHelper.getLayoutId("m4399_ope_vip_coupon_new_dialog"))
                    .setWidthRes(ResourceHelper.getDimension("m4399_operate_vip_new_dialog_width"))
                    .setThemeRes(ResourceHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
            VipCouponDialog.response = response;
            setOwnerActivity(activity);
        }

        @Override
        protected void bindContent() {
        }

        @Override
        protected void bindBody() {
            ClickTrace.track(161);
            MaxHeightScrollView rl = findViewById(ResourceHelper.getId("m4399_ope_id_dialog_max_scroll"));
            rl.setMaxHeight(ResourceHelper.getDimension("m4399_operate_dialog_max_height"));

            ViewPager pager = findViewById(ResourceHelper.getId("m4399_ope_vip_coupon_new_viewPager"));
            CouponPagerAdapter adapter = new CouponPagerAdapter();
            // One adapter item per array entry; the coupon array is read as non-null here.
            int total = response.coupons.length();
            for (int i = 0; i < total; i++) {
                adapter.addCoupon(new CouponPagerAdapter.CouponItem(response.coupons.optJSONObject(i)));
            }
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Keeping as many offscreen pages as there are coupons lets every page stay inflated,
            // so swiping back never re-creates a card.
            pager.setOffscreenPageLimit(total);

            UnderlinePageIndicator indicator = findViewById(ResourceHelper.getId("m4399_ope_vip_coupon_line_indicator"));
            // With zero or one coupon there is nothing to page through, so the indicator is
            // removed from the layout.
            if (total <= 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(pager);
            }

            setText(ResourceHelper.getId("m4399_ope_id_tv_coupon_dialog_title"),
                    Html.fromHtml(response.title));

            // The single "get" button and the right-hand button of the two-button row both run the
            // ok action, so the same server config drives either layout.
            setOnClick(ResourceHelper.getId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(response.okFunc, response.okUrl);
                }
            });
            setOnClick(ResourceHelper.getId("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(response.cancelFunc, response.cancelUrl);
                }
            });

            setOnClick(ResourceHelper.getId("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(response.okFunc, response.okUrl);
                }
            });

            setOnClick(ResourceHelper.getId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Both buttons present: show the two-button row and label it. Only ok present: show
            // the single get button. With no ok button, neither is made visible here.
            if (response.cancelButton != null && response.okButton != null) {
                setVisibleOrInvisible(ResourceHelper.getId("m4399_ope_id_rl_coupon_btn_parent"), true);
                setText(ResourceHelper.getId("m4399_ope_id_btn_coupon_cancel"), response.cancelName);
                setText(ResourceHelper.getId("m4399_ope_id_btn_coupon_box"), response.okName);
            } else if (response.okButton != null) {
                setVisibleOrInvisible(ResourceHelper.getId("m4399_ope_id_btn_coupon_get"), true);
                setText(ResourceHelper.getId("m4399_ope_id_btn_coupon_get"), response.okName);
            }
            // The close icon keeps its listener but is hidden unless the config carries "btn_x".
            if (response.closeButton == null) {
                setVisibleOrInvisible(ResourceHelper.getId("m4399_ope_id_iv_coupon_close"), false);
            }

            try {
                // Builds {"vip_month":1,"uid":<uid>}. If JSONException is thrown, payload stays at
                // its previous value, null on first bind.
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("vip_month").value(1L);
                stringer.key("uid").value(DeviceManager.getInstance().getUser().uid);
                stringer.endObject();
                payload = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
            cn.m4399.operate.CouponDialog.fetchCoupon();
        }

        private void handleAction(String func, String url) {
            // Dispatches on the server-given func string; any value not listed falls to default
            // and does nothing.
            switch (func) {
                case "close":
                    // The dialog is dismissed first, then the click is tracked with the current
                    // payload.
                    dismiss();
                    ClickTrace.track(38, payload);
                    break;

                case "jump-to-game-box-activies":
                    // The activity id is the last path segment without ".html", e.g. ".../77.html"
                    // gives 77, and the full url is passed along too.
                    new GameBoxLauncher()
                            .withExternalTrace(ResourceHelper.getStringId("m4399_ope_coupon_new_dialog_from"))
                            .withActivity(Integer.parseInt(Uri.parse(url)
                                    .getLastPathSegment()
                                    .replace(".html", "")), url)
                            .dispatch(getOwnerActivity());
                    ClickTrace.track(37, payload);
                    break;

                case "jump-to-post-coupon":
                    // Adds the current page's coupon id and goto "box" to the payload before
                    // opening the coupon page; the dialog stays open.
                    try {
                        JSONObject update = new JSONObject(payload);
                        update.put("coupon_id", response.coupons.optJSONObject(currentPage).optString("id"));
                        update.put("goto", "box");
                        payload = String.valueOf(update);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new GameBoxLauncher()
                            .withCoupon(response.coupons.optJSONObject(currentPage).optString("id"))
                            .withTrace(new SdkKeyBuilder()
                                    .appendSuffix(ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_coupon_new_dialog_from")))
                                    .appendSuffix(ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_coupon_new_jump_to_from"))))
                            .dispatch(getOwnerActivity());
                    ClickTrace.track(36, payload);
                    break;

                case "close_get":
                    // Same payload update but with goto "sdk"; it then shows the success toast,
                    // dismisses and tracks.
                    try {
                        JSONObject update = new JSONObject(payload);
                        update.put("coupon_id", response.coupons.optJSONObject(currentPage).optString("id"));
                        update.put("goto", "sdk");
                        payload = String.valueOf(update);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UiHelper.showToast(ResourceHelper.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    ClickTrace.track(39, payload);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Entry point; the dialog appears only after the async post returns success.
     */
    public static void showVipCoupons() {
        Map<String, String> paramsMap = DeviceManager.getInstance().getParamsMap();
        paramsMap.put("state", DeviceManager.getInstance().getUser().state);
        paramsMap.put("game_key", OperateCore.getInstance().getGame().getKey());

        // Echoes the "connects" saved from the last reply, or "" when this user has none stored.
        paramsMap.put("connects", Prefs.getString(connectsKey(), ""));

        HttpRequest.post().url("https://api.example/openapiv2/gbcoupon-vipNew.html")
                .addBodyParams(paramsMap)
                .sendAs(CouponResponse.class, new Callback<CouponResponse>() {
                    @Override
                    public void onResult(Result<CouponResponse> result) {
                        if (result.isSuccess()) {
                            // The dialog is attached to the activity DeviceManager holds when the
                            // reply arrives, not when the request was sent.
                            new VipCouponDialog(DeviceManager.getInstance().getActivity(), result.getData()).show();
                        } else {
                            cn.m4399.operate.CouponDialog.fetchCoupon();
                        }

                    }
                });
    }

    private static String connectsKey() {
        // Keys the stored "connects" by user, e.g. uid 42 gives "key_vip_coupon_connects_42", so
        // users on one device do not share it.
        return "key_vip_coupon_connects_" + DeviceManager.getInstance().getUser().uid;
    }
}
