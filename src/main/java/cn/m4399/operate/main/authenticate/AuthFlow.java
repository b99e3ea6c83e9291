/*
 * Drives one authentication pass. start ends at once with 53 when the current user state was
 * skipped earlier. Otherwise it shows a progress dialog, posts the user state to the config
 * endpoint and passes the parsed AuthConfig to handleConfig. handleConfig reports 50 for an
 * already passed status and 57 when there is no main button, and otherwise shows the dialog
 * DialogFactory builds. A 54 from that dialog restarts start unless the main button is close;
 * every other result goes straight to the caller's FlowController.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import androidx.annotation.Nullable;

import app.ui.ProgressDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import java.util.HashSet;

public class AuthFlow {

    // 如果一次抽屉中不再提醒, 则缓存跳过状态, 每次启动抽屉将判断是否跳过再显示基础抽屉
    static final HashSet<String> skippedStates = new HashSet<>();

    private void handleConfig(final Activity ctx, final AuthConfig config, final FlowController callback) {
        if (config.status == 50) {
            finish(callback, 50, ResourceHelper.stringId("m4399_ope_auth_logic_passed"));
            return;
        }
        if (config.mainButton == null) {
            // 没有主按钮 配置失败
            finish(callback, 57, ResourceHelper.stringId("m4399_ope_auth_logic_miss_config"));
            return;
        }

        DialogFactory.create(ctx, config, new FlowController() {
            @Override
            public void onResult(int code, @Nullable String extra) {
                Logger.debugLongFormatted("///===/// Authentication: %d, %s", code, extra);
                // Restarting reuses the same caller callback and fetches a fresh config for the
                // current user state; a close main button instead ends the flow with the pending
                // result.
                if (54 == code) {
                    // 如果主按钮是 关闭, 则直接返回待审核
                    if (config.mainButton.isClose()) {
                        callback.onResult(code, extra);
                    } else {
                        // 继续提交认证
                        start(ctx, callback);
                    }
                } else {
                    callback.onResult(code, extra);
                }
            }
        }).show();
    }

    public void start(final Activity ctx, final FlowController callback) {
        String state = DeviceManager.getInstance().getUser().state;
        if (skippedStates.contains(state)) {
            finish(callback, 53, ResourceHelper.stringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(ctx, ResourceHelper.stringId("m4399_ope_loading"));
        HttpRequest.post()
                .url("https://m.api.example/openapiv2/flex-index.html")
                .addBodyParams(DeviceManager.getInstance().getParamsMap().with("state", DeviceManager.getInstance().getUser().state))
                .sendAs(AuthConfig.class, new Callback<AuthConfig>() {
                    @Override
                    public void onResult(Result<AuthConfig> result) {
                        // The spinner is dismissed before branching, so it closes on success and
                        // failure alike; a failed request reports 57 with the request's message.
                        dialog.dismiss();
                        if (result.isSuccess()) {
                            handleConfig(ctx, result.data(), callback);
                        } else {
                            callback.onResult(57, result.message());
                        }
                    }
                });
    }

    /**
     * Turns the string resource id into text before reporting it.
     */
    private void finish(FlowController flowController, int code, int reason) {
        flowController.onResult(code, ResourceHelper.getString(reason));
    }
}
