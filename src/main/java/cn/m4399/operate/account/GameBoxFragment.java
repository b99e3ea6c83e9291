/*
 * A headless fragment that either starts an external OAuth intent or, when the SDK config or the
 * provider's app context is missing, reinstalls the view-inflater settings, reports a failed login
 * and closes its activity. onCreate picks the path. onActivityResult hands the intent's answer to
 * the same GameBoxLoginHelper that launched it. No view is built: onCreateView returns null and
 * getLayoutRes returns 0.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;
import dialog.ProviderBaseFragment;
import model.Result;

public class GameBoxFragment extends ProviderBaseFragment {
    /**
     * One helper per fragment instance, shared by startOauthIntent in onCreate and
     * onActivityResult, so the helper that launched the intent is the one that receives its
     * result.
     */
    private final GameBoxLoginHelper oauthHelper = new GameBoxLoginHelper();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded here regardless of its request code.
        oauthHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Returning null leaves the fragment without any UI; it only hosts the intent round-trip.
        return null;
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig conf = OperateCore.getInstance().getConfig();

        try {
            // Broken-state branch: taken when there is no config or the provider has no app
            // context. Otherwise the OAuth intent is started from the arguments.
            if (conf == null || !provider().hasAppContext()) {
                // Without a context nothing can be rebuilt, so this case is only logged and the
                // activity is left open.
                if (getContext() != null) {
                    ViewInflater.Builder builder = new ViewInflater.Builder(getContext().getApplicationContext());
                    // conf may be null on this path, so the game key falls back to null and the
                    // notch flag to false.
                    String gameKey = conf == null ? null : conf.getGameKey();
                    builder.setGameKey(gameKey)
                            .setLibName(DeviceManager.LIB_NAME)
                            .setTitle(
                                    ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_init_prompt_sdk_name"))
                            )
                            .setVersion(DeviceManager.getSdkVersion())
                            .setBuildType("release")
                            .setModule("operate")
                            .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .setEnterAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_in_right"))
                            .setExitAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_out_left"))
                            .setPopEnterAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_in_left"))
                            .setPopExitAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_out_right"))
                            .setAnimStyle(ResourceUtils.getStyleId("m4399.Anim.Slide"))
                            .setCompatNotch(conf != null && conf.isCompatNotch())
                            .setFullscreen(true);
                    ViewInflater.install(builder);

                    UiHelper.showToast(ResourceUtils.getStringId("m4399_error_broken_state"));
                    // Answers the pending login with failure code 5 and the broken-state message
                    // before the activity is closed.
                    LoginManager.getInstance().handleLoginResponse(new Result<>(
                            5, false, ResourceUtils.getStringId("m4399_error_broken_state")));

                    finishActivity();
                } else {
                    Logger.debugLong("GameBoxFragment onCreate getContext is null");
                }
            } else {
                Bundle args = getArguments();
                if (args != null) {
                    // If the arguments lack the action key, the built-in default action string is
                    // used.
                    oauthHelper.startOauthIntent(this,
                            args.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                                    "com.m4399.gamecenter.action.OAUTH"));
                } else {
                    Logger.debugLong("GameBoxFragment onCreate getArguments is null");
                }
            }
        } catch (Exception e) {
            // An exception in either branch is only printed; the activity is not finished in that
            // case.
            e.printStackTrace();
        }
    }
}
