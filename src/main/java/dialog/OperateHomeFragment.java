/*
 * Hosts the complaint page as a web fragment over the game. openComplaintPage stores the
 * fullscreen choice in a static field, asks GameUrlLoader for the page URL, and starts
 * OperateActivity with this fragment and a fullscreen or translucent theme. The new instance reads
 * that static flag during its lifecycle to choose slide transitions, the parent's window
 * adjustment and padding. Once the view exists, the page's "CommitComplaintsSuccess" JavaScript
 * object finishes the activity on a successful submission. The navigation bar and the blank area
 * around the panel lead back, to customer service or to the game.
 */
package dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.HtmlFragment;
import app.ui.NavigationBar;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.GameUrlLoader;
import cn.m4399.operate.extension.ics.QuestionInputFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.FlowController;
import model.Result;

public class OperateHomeFragment extends TranslucentFragment {

    /**
     * Static, so every instance reads the value from the latest openComplaintPage call; it is not
     * saved with fragment state.
     */
    private static boolean fullscreen;

    /**
     * The close broadcast is sent only while attached to an activity, but finishActivity runs
     * either way.
     */
    private void backToGame() {
        if (getActivity() != null) {
            UserCenterUtils.sendCloseBroadcast(getActivity());
        }
        finishActivity();
    }

    public static void openComplaintPage(final Activity activity, boolean fullscreen) {
        OperateHomeFragment.fullscreen = fullscreen;
        GameUrlLoader.requestGameUrl(activity, "complaintAdd", new Callback<GameUrlLoader.GameUrlInfo>() {
            @Override
            public void onResult(Result<GameUrlLoader.GameUrlInfo> response) {
                GameUrlLoader.GameUrlInfo info = response.getData();
                // The URL gets a sdk_version parameter appended. The theme is Android's fullscreen
                // theme when fullscreen was requested, and the translucent operate theme
                // otherwise.
                HtmlFragment.newBuilder()
                        .setFragment(OperateHomeFragment.class)
                        .setTitle(info.title)
                        .setUrl(UrlUtils.appendParams(info.url, "sdk_version=" + DeviceManager.getSdkVersion()))
                        .start(activity, (OperateHomeFragment.fullscreen ?
                                android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                                        ResourceHelper.style("m4399.Operate.Theme.Activity.Translucent")),
                                OperateActivity.class);
            }
        });
    }

    @Override
    public void onHostFinish() {
        super.onHostFinish();
        // The slide transition applies only when the SDK config enables it and the page is not
        // fullscreen. It is set while finishing, so it replaces the default exit animation.
        if (getActivity() != null
                && OperateCore.getInstance().getConfig().isSlideAnimation() && !fullscreen) {
            getActivity().overridePendingTransition(
                    ResourceHelper.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper.anim("m4399_ope_dialog_slide_out_bottom")
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the same condition as onHostFinish and runs before super.onCreate.
        if (getActivity() != null
                && OperateCore.getInstance().getConfig().isSlideAnimation() && !fullscreen) {
            getActivity().overridePendingTransition(
                    ResourceHelper.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper.anim("m4399_ope_dialog_slide_out_bottom")
            );
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        webView.addJsInterface(handler, "CommitComplaintsSuccess");
        // Has effect only on API 26; every other level returns at once.
        makeTranslucent(getActivity());
        handler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitSuccess() {
                OperateHomeFragment.this.finishActivity();
            }
        });

        new NavigationBar(findView(ResourceHelper.id("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        interceptBack();
                    }
                })
                .setTitle(resolveTitle())
                .addToolsWithBindings(ResourceHelper.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavigationItem(
                                ResourceHelper.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FlowController.CustomerServiceConfig d =
                                                DeviceManager.getInstance().getConfig().customerService;
                                        // Nothing opens while customer service is disabled in the
                                        // device config. URLs containing the openapiv2 prefix go
                                        // to QuestionInputFragment and all others to
                                        // CustomerServiceFragment54. The launcher's start may
                                        // still swap the fragment when the URL carries the
                                        // sdk_54kf marker.
                                        if (d.enabled) {
                                            String url = d.url;
                                            CustomerServiceLauncher
                                                    .newServiceBuilder()
                                                    .setFragment(url.contains("https://m.sdkapi.example/openapiv2/") ? QuestionInputFragment.class : CustomerServiceFragment54.class)
                                                    .setTitleRes(ResourceHelper.string("m4399_ope_index_customer_service_web_title"))
                                                    .setUrl(url)
                                                    .start(OperateHomeFragment.this.getActivity(), OperateActivity.class);
                                        }
                                    }
                                }
                        ), new NavigationBar.NavigationItem(
                                ResourceHelper.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        backToGame();
                                    }
                                }
                        )
                );

        // 点击空白处关闭面板
        RelativeLayout rlParent = (RelativeLayout) findView(ResourceHelper.id("m4399_ope_id_rl_parent"));
        // Goes through backToGame, so the close broadcast is sent as well as the activity
        // finishing.
        rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToGame();
            }
        });
        // Padding is computed for the fullscreen or translucent layout from the same static flag.
        UserCenterUtils.applyPadding(getActivity(), findView(ResourceHelper.id("m4399_ope_id_rl_parent")), fullscreen);
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.layout("m4399_ope_uc_general_html");
    }

    @Override
    protected boolean isAnimated() {
        // Ties the parent's CutoutInfo window adjustment to fullscreen mode. It runs after view
        // creation and orientation changes only when this page was opened fullscreen.
        return fullscreen;
    }
}
