/*
 * Shows the click captcha dialog and links its ClickVerifyLayout to a ClickCaptchaPresenter.
 * Selected points go to the presenter for checking. A pass returns the params to the caller and
 * dismisses the dialog, while a rejected answer shows failure and loads a fresh image 800 ms
 * later. resetPending makes the countdown restart once a refreshed image arrives.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import model.Result;

import java.util.List;

class ClickVerifyDialog extends BaseVerifyDialog implements ClickVerifyLayout.ClickVerifyListener,
        ClickCaptchaPresenter.ClickCaptchaListener {

    /**
     * Created on the thread that builds the dialog, so the delayed retry runs on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private final String captchaUrl;
    private ClickVerifyLayout clickLayout;
    private ClickCaptchaPresenter presenter;
    private boolean resetPending = false;
    /**
     * Clears the layout and loads a new image; used for the delayed retry after a wrong answer.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            clickLayout.resetCaptcha();
            presenter.loadCaptcha(captchaUrl);
        }
    };

    public ClickVerifyDialog(@NonNull Activity owner, String url, Callback<VerifyParams> callback) {
        super(owner,
                new AbsDialog.DialogBuilder().setLayout(ResourceHelper.layoutId("m4399_ope_verify_click_fragment")),
                callback);

        this.captchaUrl = url;
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        clickLayout.startRefreshing();
        presenter.checkPoints(points);
    }

    /**
     * Reached when loading the image fails; the countdown is stopped as well as the spinner.
     */
    @Override
    public void onVerifyError(String errMsg) {
        clickLayout.stopRefreshing();
        clickLayout.stopCountdown();
        UiHelper.showToastText(errMsg);
    }

    @Override
    protected void bindBody() {
        super.bindBody();

        clickLayout = (ClickVerifyLayout) findViewById(ResourceHelper.viewId("m4399_click_captcha_layout"));
        clickLayout.setListener(this);
        presenter = new ClickCaptchaPresenter(this);
        clickLayout.startRefreshing();
        clickLayout.resetCaptcha();
        presenter.loadCaptcha(this.captchaUrl);
    }

    @Override
    public void onRefresh(boolean overLimit) {
        clickLayout.startRefreshing();
        clickLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
        // Unlike the slide dialog, every refresh sets the flag, whatever overLimit says.
        resetPending = true;
    }

    @Override
    public void onVerifyPassed(VerifyParams params) {
        clickLayout.showSuccess();
        clickLayout.stopRefreshing();
        UiHelper.showToast(ResourceHelper.stringId("m4399_ope_verify_success"));
        callback.onResult(new Result<VerifyParams>(Result.SUCCESS, params));
        dismiss();
    }

    /**
     * Reached when a check fails. An empty or network-error message is toasted and the spinner is
     * stopped. Any other message counts as a wrong answer: it shows failure and schedules one
     * reload 800 ms later, after removing any retry still pending.
     */
    @Override
    public void onLoadError(String errMsg) {
        if (TextUtils.isEmpty(errMsg) ||
                errMsg.equals(ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_verify_network_err_text")))) {
            UiHelper.showToastText(errMsg);
            clickLayout.stopRefreshing();
        } else {
            clickLayout.showFailure();
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 800);
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap, String text) {
        clickLayout.stopRefreshing();
        clickLayout.showCaptcha(bitmap, text);
        if (resetPending) {
            resetPending = false;
            clickLayout.startCountdown();
        }
    }
}
