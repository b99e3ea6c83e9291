/*
 * Resumes init with the privacy and agreement step when the upgrade dialog closes. It uses the
 * activity and config held by the UpgradeCheckCallback that created it.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCheckCallback owner;

    UpgradeDismissListener(UpgradeCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        SdkInitFlow.showPrivacyOrAgreement(owner.activity, owner.config);
    }
}
