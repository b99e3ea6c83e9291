/*
 * Three-step verification screen: network connected, the box app installed at version 3.8.1 or
 * later, and the purchase verified. Each step is a row of the static titles table, which
 * refreshStatus, onActivityResult, submitReport and the click handlers change before calling
 * updateStepState to redraw that row. Putting step 3 into an in-progress state starts
 * FlowController.startVerify at most once per reported flag. The answer comes back through
 * onActivityResult with request code 2. Result 3 submits a report, plays a collapse animation,
 * reports success through FlowController.callback and finishes the activity.
 */
package app.flow2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.Result;
import app.ui.AbsFragment;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.GameCenterDownloader;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.SdkInfo;

public class FlowFragment extends AbsFragment {
    /**
     * Registered in initViews only while the activity is alive, which is why onDestroy tolerates a
     * failed unregister.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set once verification starts, so later redraws of an in-progress step don't start it again.
     * onActivityResult clears it.
     */
    private boolean reported;
    // Each step: {step number, title string res, action string res, state}
    private static int[][] titles;
    /**
     * -1 means no verification answer is pending. onActivityResult runs before onResume, so the
     * refreshStatus call in onResume still sees the answer and leaves step 3 unrestarted. onPause
     * resets it.
     */
    private int resultCode = -1;

    public FlowFragment() {
    }

    /**
     * Rows must be added in step order, because bindStepView finds row n as child n-1 of the
     * container.
     */
    private void setupSteps() {
        titles = new int[][]{
                new int[]{1, ResourceHelper.getStringId("m4399_pad_connect_network"), 0, -1},
                new int[]{2, ResourceHelper.getStringId("m4399_pad_install_game_box"), 0, -1},
                new int[]{3, ResourceHelper.getStringId("m4399_pad_purchased"), 0, -1},
        };
        addStep(titles[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityReceiver.openNetworkSettings(getContext());
            }
        });
        addStep(titles[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GameCenterDownloader().downloadDefault(getActivity(),
                        titles[1][2] == ResourceHelper.getStringId("m4399_pad_upgrade_now"),
                        ResourceHelper.getStringId("m4399_ope_game_box_from_pad"));
            }
        });
        addStep(titles[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityUtils.isNetworkConnected()) {
                    // Result 1 leads to login and 2 to purchase. Result 4 sets step 3 back in
                    // progress, which restarts verification because onActivityResult cleared
                    // reported.
                    if (resultCode == 1) {
                        FlowController.login(getContext());
                    } else if (resultCode == 2) {
                        FlowController.purchase(getContext());
                    } else if (resultCode == 4) {
                        titles[2][3] = 2;
                        updateStepState(titles[2]);
                    }
                } else {
                    UiHelper.showToast(ResourceHelper.getStringId("m4399_network_error_no_connection"));
                }
            }
        });
    }

    private void animateVerifyCollapse() {
        final RelativeLayout verifyLayout = (RelativeLayout) findView(ResourceHelper.getViewId("m4399_pad_verify_layout"));
        int initialHeight = verifyLayout.getMeasuredHeight();
        // Falls back to a fixed density when the fragment is detached and has no resources. At
        // density 2 the target is 74 * 2 + 0.5 = 148.5, truncated to 148 px.
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162f;
        final int targetHeight = (int) (density * 74 + 0.5f);

        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, targetHeight);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start the verify controls are swapped for the success icon and tip; the
                // height shrinks while they show.
                setVisibleOrInvisible(ResourceHelper.getViewId("m4399_pad_verify_container"), false);
                setVisibleOrInvisible(ResourceHelper.getViewId("m4399_pad_success"), true);
                setVisibleOrInvisible(ResourceHelper.getViewId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits 800 ms after the collapse, then reports success and closes the activity.
                verifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FlowController.callback.onComplete(Result.SUCCESS);
                        finishActivity();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = verifyLayout.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    private View bindStepView(LinearLayout parent, int[] args) {
        // The step number from args[0] picks the row, so step 1 is child 0.
        View stepView = parent.getChildAt(args[0] - 1);
        TextView step = (TextView) stepView.findViewById(ResourceHelper.getViewId("m4399_pad_tv_step"));
        step.setText(String.valueOf(args[0]));
        TextView title = (TextView) stepView.findViewById(ResourceHelper.getViewId("m4399_pad_tv_title"));
        // 172dp when neither the config nor the requested orientation is portrait, otherwise
        // 126dp.
        title.setMaxWidth(ResourceHelper.dpToPx(
                !OperateCore.getInstance().getConfig().isPortrait() && getActivity().getRequestedOrientation() !=
                        Configuration.ORIENTATION_PORTRAIT ? 172f : 126f));
        title.setText(args[1]);
        TextView action = (TextView) stepView.findViewById(ResourceHelper.getViewId("m4399_pad_tv_set_action"));
        // A zero action resource keeps whatever text the row already shows.
        if (args[2] != 0) {
            action.setText(args[2]);
        }

        // The line is hidden only for the disabled state -1.
        if (args[3] == -1) {
            parent.getChildAt(args[0] - 1).findViewById(ResourceHelper.getViewId("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            parent.getChildAt(args[0] - 1).findViewById(ResourceHelper.getViewId("m4399_pad_line")).setVisibility(View.VISIBLE);
        }
        return stepView;
    }

    // State: 3 failed, 0 done, -1 disabled, otherwise in progress
    private void updateStepState(int[] args) {
        // Defaults belong to the in-progress case. For example state 2 hides the action and shows
        // the spinning progress, state 3 shows red with the action and no progress, and state 0
        // shows the primary colour with the check mark.
        int color = ResourceHelper.getColorId("m4399_pad_color_white_dedede");
        int textColor = ResourceHelper.getColorId("m4399_pad_color_black_de000000");
        int visibilityAction = View.VISIBLE;
        int visibilityProgress = View.VISIBLE;
        int visibilityOk = View.GONE;

        if (args[3] == 3) {
            color = ResourceHelper.getColorId("m4399_ope_color_ff5b45");
            textColor = ResourceHelper.getColorId("m4399_ope_color_ff5b45");
            visibilityProgress = View.GONE;
        } else if (args[3] == 0) {
            color = ResourceHelper.getColorId("m4399_ope_color_primary");
            textColor = ResourceHelper.getColorId("m4399_ope_color_primary");
            visibilityAction = View.GONE;
            visibilityOk = View.VISIBLE;
            visibilityProgress = View.GONE;
        } else {
            if (args[3] == -1) {
                textColor = ResourceHelper.getColorId("m4399_pad_color_gray_40000000");
                visibilityProgress = View.GONE;
            }
            visibilityAction = View.GONE;
            visibilityOk = View.VISIBLE;
        }

        View stepView = bindStepView((LinearLayout) findView(ResourceHelper.getViewId("m4399_pad_id_ll_item")), args);
        ((GradientDrawable) stepView.findViewById(ResourceHelper.getViewId("m4399_pad_tv_step")).getBackground())
                .setColor(this.getResources().getColor(color));

        TextView title = (TextView) stepView.findViewById(ResourceHelper.getViewId("m4399_pad_tv_title"));
        title.setTextColor(this.getResources().getColor(textColor));

        TextView actionName = (TextView) stepView.findViewById(ResourceHelper.getViewId("m4399_pad_tv_set_action"));
        actionName.setVisibility(visibilityAction);

        View progress = stepView.findViewById(ResourceHelper.getViewId("m4399_pad_progress"));
        progress.setVisibility(visibilityProgress);
        // Disabled rows skip this block, so their check mark and animation are left as they were.
        if (args[3] != -1) {
            if (visibilityProgress == View.GONE) {
                View ok = stepView.findViewById(ResourceHelper.getViewId("m4399_pad_iv_ok"));
                ok.setVisibility(visibilityOk);
                progress.clearAnimation();
            } else {
                if (!reported) {
                    // Only the first in-progress redraw since reported was cleared starts the
                    // spinner and the verification request.
                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            ResourceHelper.getAnimId("m4399_ope_rotate_refresh"));
                    progress.startAnimation(animation);
                    FlowController.startVerify(this);
                    reported = true;
                }
            }
        }
    }

    private void addStep(int[] args, View.OnClickListener actionListener) {
        LinearLayout containerLayout = (LinearLayout) findView(ResourceHelper.getViewId("m4399_pad_id_ll_item"));
        // Inflates one row per call and appends it, so the row for this step exists only when
        // steps are added in order.
        containerLayout.addView(ViewInflater.inflate(ResourceHelper.getLayoutId("m4399_pad_flow_item")));
        TextView action = (TextView) bindStepView(containerLayout, args).findViewById(ResourceHelper.getViewId("m4399_pad_tv_set_action"));
        action.setOnClickListener(actionListener);
        final int position = args[0];
        // The last step has no row below it, so its connector is hidden.
        if (position == 3) {
            containerLayout.getChildAt(position - 1)
                    .findViewById(ResourceHelper.getViewId("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Step 3 is marked done at once. The report and the collapse animation follow 500 ms later on
     * the verify layout's message queue.
     */
    private void submitReport(String reportUrl, String uid) {
        final PurchaseReporter reporter = new PurchaseReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);
        titles[2][1] = ResourceHelper.getStringId("m4399_pad_purchased_this_game");
        titles[2][3] = 0;
        updateStepState(titles[2]);

        findView(ResourceHelper.getViewId("m4399_pad_verify_layout")).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        reporter.report(getContext());
                        animateVerifyCollapse();
                    }
                }, 500);
    }

    void refreshStatus() {
        // Each check returns early on failure, so later steps are redrawn only after earlier ones
        // pass.
        if (!ActivityUtils.isNetworkConnected()) {
            titles[0][1] = ResourceHelper.getStringId("m4399_pad_un_connect_network");
            titles[0][3] = 3;
            updateStepState(titles[0]);
            return;
        }
        titles[0][1] = ResourceHelper.getStringId("m4399_pad_connected_network");
        titles[0][3] = 0;
        updateStepState(titles[0]);

        String v = SdkInfo.getBoxVersionName();
        // An empty version means not installed and gets an install action. A version below 3.8.1
        // gets an upgrade action. In both cases step 3 is disabled.
        if (TextUtils.isEmpty(v) || SdkInfo.compareVersion(v, "3.8.1") < 0) {
            String prompt;
            boolean isNotInstalled = TextUtils.isEmpty(v);
            int promptRes;
            if (isNotInstalled) {
                promptRes = ResourceHelper.getStringId("m4399_pad_not_installed_game_box");
                titles[1][2] = ResourceHelper.getStringId("m4399_pad_install_now");
            } else {
                promptRes = ResourceHelper.getStringId("m4399_pad_game_box_version_is_lower");
                titles[1][2] = ResourceHelper.getStringId("m4399_pad_upgrade_now");
            }
            titles[1][1] = promptRes;
            titles[1][3] = 3;
            updateStepState(titles[1]);

            titles[2][1] = ResourceHelper.getStringId("m4399_pad_purchased");
            titles[2][3] = -1;
            updateStepState(titles[2]);
            return;
        }
        titles[1][1] = ResourceHelper.getStringId("m4399_pad_installed_game_box");
        titles[1][3] = 0;
        updateStepState(titles[1]);
        // Step 3 goes into progress, which triggers verification, only when no answer from the
        // last verification is waiting.
        if (resultCode == -1) {
            titles[2][3] = 2;
            updateStepState(titles[2]);
        }
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.getLayoutId("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout verifyLayout = (RelativeLayout) findView(ResourceHelper.getViewId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams vparams = (RelativeLayout.LayoutParams) verifyLayout.getLayoutParams();
        // The verify panel is 404dp wide in landscape and 304dp otherwise, and is only sized while
        // the activity is alive.
        if (ActivityUtils.isAlive(getActivity())) {
            vparams.width = ResourceHelper.dpToPx(
                    !OperateCore.getInstance().getConfig().isPortrait() && getActivity().getRequestedOrientation() !=
                            Configuration.ORIENTATION_PORTRAIT ? 404f : 304f);
        }
        verifyLayout.setLayoutParams(vparams);
        setupSteps();
        // Besides connectivity, package added, replaced and removed events are delivered, so
        // installing or updating the box app can reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        connectivityReceiver = new ConnectivityReceiver(this);
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().registerReceiver(connectivityReceiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the guard so the next in-progress redraw can start verification again.
        reported = false;
        switch (requestCode) {
            case 2:
                // Step 3 defaults to failure with a retry action. A null intent leaves it that
                // way.
                titles[2][1] = ResourceHelper.getStringId("m4399_pad_failure");
                titles[2][2] = ResourceHelper.getStringId("m4399_pad_retry");
                titles[2][3] = 3;
                if (data == null) {
                    updateStepState(titles[2]);
                    return;
                }
                // A missing "result" extra reads as 0 and keeps the generic failure text.
                this.resultCode = data.getIntExtra("result", 0);
                if (this.resultCode == 3) {
                    String reportUrl = data.getStringExtra("report_url");
                    String uid = data.getStringExtra("uid");
                    submitReport(reportUrl, uid);
                    return;
                } else if (this.resultCode == 1) {
                    titles[2][1] = ResourceHelper.getStringId("m4399_pad_un_login");
                    titles[2][2] = ResourceHelper.getStringId("m4399_pad_login_now");
                    titles[2][3] = 3;

                } else if (this.resultCode == 2) {
                    titles[2][1] = ResourceHelper.getStringId("m4399_pad_un_purchase");
                    titles[2][2] = ResourceHelper.getStringId("m4399_pad_purchase_now");
                    titles[2][3] = 3;
                }
                // Every path that doesn't submit a report ends in the failed state.
                titles[2][3] = 3;
                updateStepState(titles[2]);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(SdkInfo.getBoxVersionName()) &&
                SdkInfo.compareVersion(SdkInfo.getBoxVersionName(), "6.3.0.37") < 0) {
            setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
            CutoutInfo.adjustWindow(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            try {
                // Throws IllegalArgumentException when initViews skipped registration because the
                // activity was not alive.
                getActivity().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException ignored) {
                // receiver was not registered
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resultCode = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override
    public boolean interceptBack() {
        // Opens the box app using the activity held by DeviceManager and returns true.
        ApkUtils.openGameBox(DeviceManager.getInstance().getActivity());
        return true;
    }
}
