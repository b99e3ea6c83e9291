/*
 * Finishes quick login after the agreement dialog. Agreeing calls LoginManager.switchAccount with
 * the owner's activity, request code and callback, and code 5 quits the game through the SDK's
 * current activity. Any other refusal reaches the callback as code 24 with the dialog's message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.Callback;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.provider.DeviceManager;

import model.Result;

class QuickLoginConfirmCallback implements Callback<Void> {
    final QuickLoginAgreementCallback owner;

    QuickLoginConfirmCallback(QuickLoginAgreementCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result<Void> agreementResult) {
        if (agreementResult.isSuccess()) {
            LoginManager.getInstance()
                    .switchAccount(owner.activity, owner.requestCode, owner.callback);
        } else {
            if (agreementResult.getCode() == 5) {
                SdkInfo.quitGame(DeviceManager.getInstance().getActivity());
            } else {
                owner.callback.onResult(new Result<>(
                        24,
                        false,
                        agreementResult.getMessage()));
            }
        }
    }
}
