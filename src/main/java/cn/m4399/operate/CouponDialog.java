/*
 * Asks the server whether a coupon notice is due for the current user and, on a successful reply,
 * shows it in a dialog. fetchCoupon posts the device parameters plus the user's state, the game
 * key, the last pop time and, while it has not expired, the cached "connects" token.
 * CouponInfo.isSuccess caches any new "connects" the server returns, and parse fills the fields
 * the dialog reads. Both preference keys end with the current user's uid, so each account keeps
 * its own pop time and token. Each click maps a func string from the reply to closing, opening a
 * box page or claiming, and records a click trace with a small JSON payload built when the body
 * binds.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;
import app.ui.AbsDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 优惠券通知.
 * <p>
 * 请求优惠券可用信息，若存在则弹出优惠券提示框供用户确认使用
 */
public class CouponDialog {

    public static void fetchCoupon() {
        // Starts from the device's base parameters and adds the coupon fields below.
        HashMap paramsMap = DeviceManager.getInstance().getParamsMap();
        paramsMap.put("state", DeviceManager.getInstance().getUser().state);
        paramsMap.put("game_key", OperateCore.getInstance().getConfig().getGameKey());
        //# 查询的类型
        paramsMap.put("type", String.valueOf(1));
        //# 最后一次触发优惠券通知时间
        paramsMap.put("last_time", Prefs.getString(popTimeKey(), ""));
        //# 上次的唯一识别码 为空或过期时不传
        if (!isCouponExpired()) paramsMap.put("connects", Prefs.getString(connectsKey(), ""));

        // By now isCouponExpired has already cleared an expired token, so "connects" is sent only
        // while the token is live. The reply is read as CouponInfo, whose isSuccess caches any
        // returned token even when the reply is not a success.
        HttpRequest.post()
                .url("https://m.vendor-api.example/openapiv2/gbcoupon-getNew.html")
                .addBodyParams(paramsMap)
                .sendAs(CouponInfo.class, new Callback<CouponInfo>() {
                    @Override
                    public void onResult(Result<CouponInfo> result) {
                        // The pop time is stored in seconds, e.g. 123456789 ms becomes 123456. The
                        // loading dialog is dismissed on both paths: on success when the coupon
                        // dialog closes, otherwise at once.
                        if (result.isOk()) {
                            //# 请求成功
                            //# 记录最后一次触发优惠券通知时间
                            Prefs.putString(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000L));

                            //2 存在则弹出优惠券提示框
                            CouponDialogView dialog = new CouponDialogView(DeviceManager.getInstance().getActivity(), result.getData());
                            // The loading dialog stays up until this dialog is dismissed.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    //# Dismiss loading dialog
                                    LoadingDialog.dismiss(DeviceManager.getInstance().getActivity());
                                }
                            });
                            dialog.show();
                        } else {
                            //# Dismiss loading dialog
                            LoadingDialog.dismiss(DeviceManager.getInstance().getActivity());
                        }
                    }
                });
    }

    /**
     * Returns false, meaning the token is still usable, when the cached JSON has no "cmd" object,
     * has no "expire" value, or the current time in seconds is below expire. For example, expire
     * "5000" with now 4999 gives false, and now 5000 gives true. Every other path, including an
     * empty cache or a JSON parse error, falls through, clears the cache and returns true.
     */
    private static boolean isCouponExpired() {
        String cached = Prefs.getString(connectsKey(), "");
        if (!TextUtils.isEmpty(cached)) {
            try {
                JSONObject object = new JSONObject(cached);
                JSONObject cmd = object.optJSONObject("cmd");
                if (cmd == null) {
                    //# 这里有可能不存在cmd ， 那么就设定离不过期，避免
                    return false;
                }
                String expire = cmd.optString("expire");
                if (TextUtils.isEmpty(expire)) {
                    return false;
                }
                // expire is compared in seconds against the current time divided by 1000.
                long expireTime = Long.parseLong(expire);
                long now = System.currentTimeMillis() / 1000;
                if (now < expireTime) {
                    //# 未过期
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A stale or unreadable token is dropped here, before fetchCoupon decides whether to send
        // it.
        Prefs.putString(connectsKey(), "");
        return true;
    }

    /**
     * Keyed per uid, so one user's token is never read under another user's key.
     */
    private static String connectsKey() {
        return "key_coupon_connects_" + DeviceManager.getInstance().getUser().uid;
    }

    private static String popTimeKey() {
        return "key_coupon_pop_time_" + DeviceManager.getInstance().getUser().uid;
    }

    /**
     * Dialog that shows one CouponInfo and routes its four clickable views through handleAction.
     */
    private static class CouponDialogView extends AbsDialog {

        private final CouponInfo info;
        /**
         * Click-trace payload holding coupon id, type and uid. It is set at the end of bindBody,
         * and some actions rewrite it with a "goto" field.
         */
        private String result_json;

        @Override
        protected void bindContent() {

            // The get button and the coupon box both run the ok action, while the cancel button
            // runs the cancel action.
            setOnClick(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(info.okFunc, info.okUrl);
                }
            });

            setOnClick(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(info.cancelFunc, info.cancelUrl);
                }
            });

            setOnClick(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(info.okFunc, info.okUrl);
                }
            });

            // The close icon dismisses the dialog and records trace 38, the same as the "close"
            // action.
            setOnClick(ResourceUtils.getViewId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //# 手动关闭
                    dismiss();
                    ClickTrace.track(38, result_json);
                }
            });
        }

        /**
         * action is the func string from the server. Values not listed here leave the dialog open
         * and record nothing.
         */
        private void handleAction(String action, String url) {
            switch (action) {
                case "close":
                    //# 关闭对话框
                    dismiss();
                    ClickTrace.track(38, result_json);
                    break;
                case "jump-to-game-box-activies":
                    //# 打开盒子活动页面，带上来源
                    Uri uri = Uri.parse(url);
                    // The last URL segment minus ".html" must be an integer id, e.g.
                    // ".../123.html" gives 123.
                    String lastPathSegment = uri.getLastPathSegment().replace(".html", "");
                    new GameBoxLauncher()
                            .withExternalTrace(ResourceUtils.getStringId("m4399_ope_coupon_new_dialog_from"))
                            .withActivity(Integer.parseInt(lastPathSegment), url)
                            .dispatch(getOwnerActivity());
                    ClickTrace.track(37, result_json);
                    break;
                case "jump-to-post-coupon":
                    //2 将goto的值修改为box
                    try {
                        // Adds goto "box" to the payload sent with trace 36. A parse failure
                        // leaves the payload as it was.
                        JSONObject object = new JSONObject(result_json);
                        object.put("goto", "box");
                        result_json = String.valueOf(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //# 打开盒子优惠券领取界面，带上需要自动领取信息
                    new GameBoxLauncher()
                            //# 携带优惠券信息
                            .withCoupon(String.valueOf(info.couponId))
                            //# 携带来源
                            .withTrace(new SdkKeyBuilder()
                                    .appendSuffix(ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_coupon_new_dialog_from")))
                                    .appendSuffix(ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_coupon_new_jump_to_from"))))
                            .dispatch(getOwnerActivity());
                    ClickTrace.track(36, result_json);
                    break;
                case "close_get":
                    //# 关闭窗口，并提示
                    try {
                        // Same as above with goto "sdk" for trace 39. The dialog closes after the
                        // success toast.
                        JSONObject object = new JSONObject(result_json);
                        object.put("goto", "sdk");
                        result_json = String.valueOf(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UiHelper.showToast(ResourceUtils.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    ClickTrace.track(39, result_json);
                    break;
            }
        }

        @Override
        protected void bindBody() {
            // Trace 161 is recorded each time the body binds, before any field is filled.
            ClickTrace.track(161);

            MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) findViewById(ResourceUtils.getViewId("m4399_ope_id_dialog_max_scroll"));
            // Caps the scroll area at a dimension resource, so long content scrolls instead of
            // growing the dialog.
            maxHeightScrollView.setMaxHeight(ResourceUtils.getDimen("m4399_operate_dialog_max_height"));

            //# 标题
            setText(ResourceUtils.getViewId("m4399_ope_id_tv_coupon_dialog_title"), info.title);
            //# 彩色优惠券名称
            setText(ResourceUtils.getViewId("m4399_ope_id_tv_coupon_name"), Html.fromHtml(info.name));
            //# 优惠券描述
            setText(ResourceUtils.getViewId("m4399_ope_id_tv_coupon_desc"), info.desc);
            //# 金额
            setText(ResourceUtils.getViewId("m4399_ope_id_tv_coupon_quota"), String.valueOf(info.quota));
            //# 底部按钮状态
            switch (info.type) {
                // Types 1 and 2 use only the get button, shown with okText when an ok button
                // exists.
                case 1:
                case 2:
                    if (info.okButton != null) {
                        setVisibleOrInvisible(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_get"), true);
                        setText(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_get"), info.okText);
                    }
                    break;
                // Type 3 uses the two-button row. When only one of cancel and ok exists, the other
                // is hidden and the remaining one is centred at 160x37 dp with 16sp text. This
                // type also gives the quota block a yellow background and white amount text.
                case 3:
                    Button btnGet = (Button) findViewById(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_cancel"));
                    Button btnGo = (Button) findViewById(ResourceUtils.getViewId("m4399_ope_id_btn_coupon_box"));
                    if (info.cancelButton != null) {
                        setVisibleOrInvisible(ResourceUtils.getViewId("m4399_ope_id_rl_coupon_btn_parent"), true);
                        btnGet.setText(info.cancelText);
                        if (info.okButton == null) {
                            //# 只有取消按钮时
                            btnGo.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ResourceUtils.dp(160.0F), ResourceUtils.dp(37.0F));
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            btnGet.setLayoutParams(params);
                            btnGet.setTextSize(16f);
                        }
                    }

                    if (info.okButton != null) {
                        setVisibleOrInvisible(ResourceUtils.getViewId("m4399_ope_id_rl_coupon_btn_parent"), true);
                        btnGo.setText(info.okText);
                        if (info.cancelButton == null) {
                            //# 只有确认按钮时
                            btnGet.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ResourceUtils.dp(160.0F), ResourceUtils.dp(37.0F));
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            btnGo.setLayoutParams(params);
                            btnGo.setTextSize(16f);
                        }
                    }
                    // setBackground needs API 16, so older devices keep the layout's background.
                    if (Device.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                        findViewById(ResourceUtils.getViewId("m4399_ope_id_ll_coupon_quota_bg")).setBackground(ContextCompat.getDrawable(getContext(), ResourceUtils.getDrawableId("m4399_ope_coupon_shape_content_bg_left_yellow")));
                    }
                    TextView tvYuan = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_coupon_yuan"));
                    TextView tvQuota = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_coupon_quota"));
                    tvQuota.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_color_ffffff")));
                    tvYuan.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_color_ffffff")));
                    break;
            }
            //# 底标
            TextView tvIcon = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_new_coupon_icon"));
            // iconType 0 hides the badge, 1 uses the exclusive background, and any other value
            // uses the vip background.
            if (info.iconType == 0) {
                tvIcon.setVisibility(View.GONE);
            } else {
                tvIcon.setText(info.iconTitle);
                tvIcon.setBackgroundResource(info.iconType == 1 ? ResourceUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive") : ResourceUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_vip"));
            }

            //# 关闭
            setVisibleOrInvisible(ResourceUtils.getViewId("m4399_ope_id_iv_coupon_close"), info.closeButton != null);

            // The payload is built last, after the views are filled. On a JSON error result_json
            // keeps its previous value.
            try {
                //2 保存点位所需json
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("coupon_id").value(info.couponId);
                stringer.key("coupon_type").value(info.type);
                stringer.key("uid").value(DeviceManager.getInstance().getUser().uid);
                stringer.endObject();
                result_json = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Setting the owner activity lets handleAction pass getOwnerActivity() to
         * GameBoxLauncher.dispatch.
         */
        private CouponDialogView(Activity activity, CouponInfo info) {
            super(activity, new DialogBuilder()
                    .setWidthRes(ResourceUtils.getDimen("m4399_operate_vip_new_dialog_width"))
                    .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                    .setLayout(ResourceUtils.getLayoutId("m4399_ope_coupon_new_dialog")));
            this.info = info;
            setOwnerActivity(activity);
        }
    }

    /**
     * Parsed coupon reply. The button fields stay null when config or the matching button object
     * is missing.
     */
    public static class CouponInfo implements ResponseParser {

        String title;
        JSONObject closeButton;

        int couponId;
        int type;
        int quota;
        String name;
        String desc;

        JSONObject config;
        JSONObject cancelButton;
        String cancelText;
        String cancelFunc;
        String cancelUrl;

        JSONObject okButton;
        String okText;
        String okFunc;
        String okUrl;

        int iconType;
        String iconTitle;

        @Override
        public boolean isSuccess(int status, JSONObject data) {
            // The token is cached before the success test, so it is stored even when code is not
            // 200.
            JSONObject connects = data.optJSONObject("connects");
            if (connects != null) {
                //# Cache connects
                Prefs.putString(CouponDialog.connectsKey(), String.valueOf(connects));
            }
            // Success needs code 200 and a non-null "result". A missing code reads as 0 and fails.
            return data.optInt("code") == 200 && !data.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            couponId = data.optInt("id");
            quota = data.optInt("quota");
            type = data.optInt("type");
            name = data.optString("name");
            desc = data.optString("desc");

            config = data.optJSONObject("config");
            // Without config, title and every button field stay null. bindBody then makes no
            // button visible and hides the close icon.
            if (config != null) {
                title = config.optString("title");

                //# Cancel button
                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelText = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }
                //# Sure button
                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okText = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }
                //# Close button
                closeButton = config.optJSONObject("btn_x");
            }

            // A missing icon_type reads as 0, which hides the badge.
            iconType = data.optInt("icon_type");
            iconTitle = data.optString("icon_title");
        }
    }
}
