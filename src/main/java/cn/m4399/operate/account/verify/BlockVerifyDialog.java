/*
 * Shows the slide captcha dialog and links its BlockVerifyLayout to a BlockCaptchaPresenter.
 * bindBody starts the first load. A slide from the layout is checked by the presenter, and a pass
 * hands the token params to the caller's callback and closes the dialog. Refreshes reload the
 * puzzle, and resetPending defers restarting the countdown until the new puzzle arrives.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import model.Result;

class BlockVerifyDialog extends BaseVerifyDialog implements BlockVerifyLayout.BlockVerifyListener,
        BlockCaptchaPresenter.BlockCaptchaListener {

    private final String captchaUrl;
    private BlockVerifyLayout blockLayout;
    private BlockCaptchaPresenter presenter;
    /**
     * Set by an over-limit refresh and cleared once the next puzzle has loaded.
     */
    private boolean resetPending = false;

    public BlockVerifyDialog(@NonNull Activity owner, String url,
                             Callback<VerifyParams> callback) {
        super(owner,
                new AbsDialog.DialogBuilder().setLayout(ResourceHelper.layoutId("m4399_ope_verify_block_fragment")),
                callback);

        this.captchaUrl = url;
    }

    @Override
    public void onVerifySuccess(int x) {
        blockLayout.startRefreshing();
        presenter.checkSlide(x);
    }

    @Override
    public void onLoadError(String errMsg) {
        blockLayout.stopRefreshing();
        blockLayout.stopCountdown();
        UiHelper.showToastText(errMsg);
    }

    @Override
    public void onCaptchaLoaded(BlockCaptchaData captchaData) {
        blockLayout.stopRefreshing();
        blockLayout.showBlocks(captchaData);
        if (resetPending) {
            resetPending = false;
            blockLayout.startCountdown();
        }
    }

    @Override
    protected void bindBody() {
        super.bindBody();

        blockLayout = (BlockVerifyLayout) findViewById(ResourceHelper.viewId("m4399_block_captcha_layout"));
        blockLayout.setListener(this);
        presenter = new BlockCaptchaPresenter(this);
        blockLayout.startRefreshing();
        blockLayout.hideBlocks();
        // The spinner and hidden blocks stay until onCaptchaLoaded or onLoadError answers this
        // request.
        presenter.loadCaptcha(this.captchaUrl);
    }

    @Override
    public void onRefresh(boolean overLimit) {
        blockLayout.startRefreshing();
        blockLayout.hideBlocks();
        presenter.loadCaptcha(captchaUrl);
        if (overLimit) {
            resetPending = true;
        }
    }

    @Override
    public void onVerifyPassed(VerifyParams params) {
        blockLayout.showSeekSuccess();
        blockLayout.stopRefreshing();
        UiHelper.showToast(ResourceHelper.stringId("m4399_ope_verify_success"));
        // The caller receives the result before the dialog is dismissed.
        callback.onResult(new Result<VerifyParams>(Result.SUCCESS, params));
        dismiss();
    }

    @Override
    public void onVerifyError(String errMsg) {
        // Only a message equal to the network-error text is toasted and stops the spinner, with
        // playResult(false). Any other failure calls playResult(true) instead.
        if (errMsg.equals(ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_verify_network_err_text")))) {
            UiHelper.showToastText(errMsg);
            blockLayout.stopRefreshing();
            blockLayout.playResult(false);
        } else {
            blockLayout.playResult(true);
        }
    }
}
