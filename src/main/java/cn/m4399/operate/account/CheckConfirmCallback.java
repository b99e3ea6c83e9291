/*
 * Continues a checked login after the agreement dialog closes. Agreement calls
 * LoginManager.switchUser with the arguments stored in the owner; code 5 quits the game through
 * the SDK's current activity; any other refusal becomes a code-24 failure carrying the dialog's
 * message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.Callback;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.provider.DeviceManager;

import model.Result;

class CheckConfirmCallback implements Callback<Void> {
    final CheckAgreementCallback owner;

    CheckConfirmCallback(CheckAgreementCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result<Void> agreementResult) {
        if (agreementResult.isSuccess()) {
            LoginManager.getInstance()
                    .switchUser(owner.activity, owner.requestCode, owner.callback,
                            owner.dismissCallback);
        } else {
            if (agreementResult.getCode() == 5) {
                SdkInfo.quitGame(DeviceManager.getInstance().getActivity());
            } else {
                owner.callback.onResult(new Result<>(
                        24, false, agreementResult.getMessage()));
            }
        }
    }
}
