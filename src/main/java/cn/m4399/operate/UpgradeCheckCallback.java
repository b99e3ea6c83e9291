/*
 * Continues init after the upgrade check. A 200 response that is OK shows the upgrade dialog, and
 * UpgradeDismissListener resumes the flow when it closes. A 200 that is not OK, or a 610 or 10501,
 * goes straight to the privacy and agreement step. Any other code is only logged.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.main.upgrade.UpgradeFlow;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.RemoteConfig;

import model.Result;

class UpgradeCheckCallback implements Callback<UpgradeModel> {
    /**
     * Kept so that UpgradeDismissListener can resume the flow with the same activity and config.
     */
    final Activity activity;
    final RemoteConfig config;

    @Override
    public void onResult(Result<UpgradeModel> resp) {
        switch (resp.getCode()) {
            case 200:
                if (resp.getData().isResponseOk()) {
                    // Show the upgrade dialog, continue once it is dismissed.
                    UpgradeFlow.showDialog(resp.getData(), new UpgradeDismissListener(this));
                } else {
                    SdkInitFlow.showPrivacyOrAgreement(activity, config);
                }
                break;
            case 610:
            case 10501:
                SdkInitFlow.showPrivacyOrAgreement(activity, config);
                break;
            // Other codes stop the flow after logging, and finishInit is not called from this
            // class.
            default:
                Logger.debugLongFormatted("Quick check upgrade failed: %s", resp.getMessage());
                break;
        }
    }

    UpgradeCheckCallback(Activity activity, RemoteConfig config) {
        this.activity = activity;
        this.config = config;
    }
}
