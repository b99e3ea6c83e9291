/*
 * Supplies the script bridge and a phone-verification dialog for a cloud game coupon web page.
 * JsInterface answers queries with JSON strings about the device, game, game box, SDK and user. It
 * also accepts calls to kick the player out, run an action, save a user, sync coupon delay values
 * and request phone binding. Kick-out and verification results go to the two FlowController
 * listeners given at construction. bindPhone switches to the UI thread and shows
 * CouponVerifyDialog, whose confirm button reports code 0 to the verify listener.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.ui.AbsDialog;

import cn.m4399.operate.ActionDispatcher;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.Device;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.CouponDelayManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {

    /**
     * The close icon only dismisses, while the confirm button reports to resultListener and then
     * dismisses.
     */
    private static class CouponVerifyDialog extends AbsDialog {

        private final FlowController resultListener;

        public CouponVerifyDialog(@NonNull Activity owner, FlowController resultListener) {
            super(owner, new DialogBuilder()
                    .setLayout(ResourceHelper.layout("m4399_ope_coupon_verify_dialog"))
                    .setCancelable(true)
                    .setWidthRes(ResourceHelper.dimen("m4399_ope_dialog_width_304")));
            // The builder makes the dialog cancelable, but this line stops a tap outside it from
            // closing it.
            setCanceledOnTouchOutside(false);
            setOwnerActivity(owner);
            this.resultListener = resultListener;
        }

        @Override
        protected void bindBody() {
            findViewById(ResourceHelper.id("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without notifying resultListener, so the listener hears nothing when
                    // the player closes the dialog this way.
                    dismiss();
                }
            });

            AlignTextView atvTitle = findViewById(ResourceHelper.id("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView atvContent = findViewById(ResourceHelper.id("m4399_ope_id_atv_coupon_verify_content"));
            Button btnVerify = findViewById(ResourceHelper.id("m4399_ope_id_btn_coupon_verify_confirm"));

            atvTitle.setStyledText(ResourceHelper.format(ResourceHelper.string("m4399_ope_could_game_coupon_verify_title")),
                    ResourceHelper.color("m4399_ope_color_333333"), 4.5F, 16);
            atvContent.setStyledText(ResourceHelper.format(ResourceHelper.string("m4399_ope_could_game_coupon_verify_content")),
                    ResourceHelper.color("m4399_ope_color_666666"), 2F, 14);
            btnVerify.setText(ResourceHelper.string("m4399_ope_could_game_coupon_verify_button"));
            btnVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports code 0, with the formatted content string as the message, before
                    // dismissing.
                    resultListener.onResult(0, ResourceHelper.format(ResourceHelper.string("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });
        }

        @Override
        protected void bindContent() {
        }
    }

    @Keep
    private static class JsInterface {

        private final Activity activity;
        /**
         * Returned unchanged by user().
         */
        private final String gameBoxToken;
        private final FlowController kickOutListener;
        private final FlowController verifyListener;

        public JsInterface(Activity activity, String token, FlowController kickOutListener, FlowController verifyListener) {
            this.activity = activity;
            this.gameBoxToken = token;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        @JavascriptInterface
        public String device() throws JSONException {
            // Values are read on each call, so the network type reflects the moment the page asks.
            JSONStringer json = new JSONStringer()
                    .object()
                    .key("model").value(Build.MODEL)
                    .key("version").value(Device.osVersion)
                    .key("api").value(Build.VERSION.SDK_INT)
                    .key("network").value(Device.getNetworkType())
                    .endObject();
            return json.toString();
        }

        @JavascriptInterface
        public String game() throws JSONException {
            // A null pay config gives an empty union string instead of failing. The remote config
            // and its box and client must not be null.
            PayConfig pay = PayStatusManager.getInstance().getPayConfig();
            RemoteConfig sdk = DeviceManager.getInstance().getConfig();
            RemoteConfig.GameBox box = sdk.box;
            RemoteConfig.GameInfo client = sdk.client;
            OperateConfig config = OperateCore.getInstance().getConfig();
            JSONStringer json = new JSONStringer()
                    .object()
                    .key("union").value(pay == null ? "" : pay.gameUnion)
                    .key("key").value(config.getGameKey())
                    .key("pkgName").value(ViewInflater.getContext().getPackageName())
                    .key("clientId").value(client.clientId)
                    .key("boxId").value(box.boxId)
                    .key("forumId").value(box.forumId)
                    .key("circleId").value(box.circleId)
                    .key("orientation").value(config.getOrientation())
                    .key("team").value(client.team)
                    .endObject();
            return json.toString();
        }

        @JavascriptInterface
        public String gameBox() throws JSONException {
            JSONStringer json = new JSONStringer()
                    .object()
                    .key("installed").value(ActivityUtils.isGameBoxInstalled())
                    .key("udid").value(DeviceManager.getInstance().getUdid())
                    .key("versionName").value(SdkInfo.getBoxVersionName())
                    .key("versionCode").value(SdkInfo.getBoxVersionCode())
                    .endObject();
            return json.toString();
        }

        @JavascriptInterface
        public void kickOut(String message) throws JSONException {
            // Malformed input throws JSONException back to the bridge. A missing code reads as 0
            // and a missing toast as an empty string.
            JSONObject jsonObject = new JSONObject(message);
            int code = jsonObject.optInt("code");
            String msg = jsonObject.optString("toast");
            kickOutListener.onResult(code, msg);
        }

        @JavascriptInterface
        public void performAction(String message) throws JSONException {
            JSONObject jsonObject = new JSONObject(message);
            // The action is filled from the message and run with the activity stored at
            // construction.
            ActionDispatcher.Action action = new ActionDispatcher.Action();
            action.parse(jsonObject);
            ActionDispatcher.perform(activity, action);
        }

        @JavascriptInterface
        public void refreshUser(String message) throws JSONException {
            JSONObject jsonObject = new JSONObject(message);
            // A fresh model, filled only from the message, is passed to saveUser.
            UserModel model = new UserModel();
            model.parse(jsonObject);
            // 调用该方法更新user数据
            DeviceManager.getInstance().saveUser(model);
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // Portrait is reported only for the fixed and sensor portrait requests; any other
            // requested orientation, including unspecified, reports false.
            int orientation = activity.getRequestedOrientation();
            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("isPortrait").value(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    .key("forCloud").value(DeviceManager.getInstance().isForCloud())
                    .key("source").value(ResourceHelper.format(ResourceHelper.string("m4399_ope_could_game_coupon_general")))
                    .key("device").value(DeviceManager.getInstance().getUid())
                    .key("env").value(DeviceManager.getInstance().getEnvId())
                    .key("versionName").value(SdkInfo.getVersionName())
                    .key("versionCode").value(SdkInfo.getVersionCode())
                    .key("ua").value(ViewInflater.getInstance().getUserAgent())
                    .key("screenRecordSupport").value(VideoRecordHelper.isRecording())
                    .key("cid").value("");
            // Window sizes are added only on API 23 and later, so older devices get the object
            // without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                // Each raw dimension is doubled before conversion; for example, a width of 180
                // goes to convertSize as 360.
                int width = ResourceHelper.convertSize(DialogWindowHelper.getWindowDimension(window, "width") * 2);
                int height = ResourceHelper.convertSize(DialogWindowHelper.getWindowDimension(window, "height") * 2);
                int left = ResourceHelper.convertSize(DialogWindowHelper.getWindowDimension(window, "left") * 2);
                int viceWidth = ResourceHelper.convertSize(DialogWindowHelper.getWindowDimension(window, "viceWidth") * 2);
                // mainWidth carries the left dimension, and the close sizes are always 0.
                jsonStringer.key("width").value(width)
                        .key("height").value(height)
                        .key("mainWidth").value(left)
                        .key("viceWidth").value(viceWidth)
                        .key("closeWidth").value(0)
                        .key("closeHeight").value(0);
            }
            jsonStringer.endObject();
            return jsonStringer.toString();
        }

        @JavascriptInterface
        public String sync(String string) throws JSONException {
            // Each incoming key is stored as uid-key, so different users' delays stay in separate
            // entries. The method then returns the whole stored map with the current user's prefix
            // removed.
            CouponDelayManager delayManager = DeviceManager.getInstance().getCouponDelays();

            JSONObject json = new JSONObject(string);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getInt throws for a value that is not an integer. Keys stored and synced before
                // that point stay saved, because syncDelays runs after each put.
                delayManager.getDelays().put(DeviceManager.getInstance().getUser().uid + "-" + key, json.getInt(key));
                delayManager.syncDelays();
            }

            // 返回去掉 uid 前缀的数据
            String response = delayManager.getDelays().toString();
            // Only the current user's prefix is stripped. With uid 7, an entry 7-a is returned as
            // a, while an entry 9-b from another user keeps its prefix.
            return response.replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
        }

        @JavascriptInterface
        public String user() throws JSONException {
            // accountType is fixed, and only the token differs between instances.
            JSONStringer json = new JSONStringer()
                    .object()
                    .key("gameBoxToken").value(gameBoxToken)
                    .key("accountType").value("4399")
                    .endObject();
            return json.toString();
        }

        @JavascriptInterface
        public void bindPhone(String msg) {
            // Script calls do not arrive on the UI thread, so the dialog is built and shown
            // through runOnUiThread; msg is not used.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CouponVerifyDialog dialog = new CouponVerifyDialog(activity, verifyListener);
                    dialog.show();
                }
            });
        }

    }

}
