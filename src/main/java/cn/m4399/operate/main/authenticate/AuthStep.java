/*
 * Maps a configured link to a concrete authentication step and runs it. createStep returns a phone
 * binding dialog for type "phone", the real-name ID card page for "idcard", and null for anything
 * else, which LogicDialog reports as a step error. Each step keeps an inProgress flag, so repeated
 * clicks can't open a second screen. The phone dialog's dismiss clears the flag, and so does the
 * ID card callback. Results return through the FlowController as codes such as 50 passed, 54
 * pending and 55 cancel, or as the ID card page's own error code.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.DeviceManager;
import model.Result;

/**
 * 每一次认证步骤具体实现
 */
public class AuthStep {

    interface Step {
        void run(Activity context, String link, FlowController callback);
    }

    static Step createStep(AuthConfig.Link link) {
        // Links built by AuthConfig hold an empty string rather than null for a missing type, so
        // that case falls through to the null branch.
        final String type = link.type;
        // 根据跳转类型来决定认证步骤的实现
        if (type.equals("phone")) {
            return new StPhone();
        } else if (type.equals("idcard")) {
            return new IdCardStep();
        } else {
            return null;
        }
    }

    /**
     * 弹出绑定手机
     */
    static class StPhone implements Step {
        /**
         * Package-visible so PhoneAuthDialog.dismiss can reset it; while it is true, further run
         * calls return without ever calling their callback.
         */
        boolean inProgress;

        @Override
        public void run(Activity context, String link, FlowController callback) {
            if (inProgress) {
                Logger.error("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            inProgress = true;

            // The dialog gets this step so it can clear inProgress on dismiss, and the callback so
            // PhoneDismissListener can deliver the result.
            new PhoneAuthDialog(this,
                    context,
                    link,
                    2,
                    new AbsDialog.DialogBuilder(),
                    callback)
                    .show();
        }
    }

    /**
     * 弹出实名认证
     */
    static class IdCardStep implements Step {
        private boolean inProgress;

        @Override
        public void run(Activity context, String link, FlowController callback) {
            // This check comes before the in-progress guard, so an already verified user gets 50
            // on every click without the page opening.
            if (DeviceManager.getInstance().getUser().validateState == 1) {
                // 如果已经实名认证通过, 则直接返回认证通过
                callback.onResult(50, ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_auth_logic_passed")));
                return;
            }

            if (inProgress) {
                Logger.error("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            inProgress = true;
            BindIdCardFragment.openWithNavTools(context,
                    true,
                    OperateCore.getInstance().getConfig().getOrientation(),
                    ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_auth_real_name_title")),
                    link,
                    false,
                    new Callback<Void>() {
                        // Defaults that updateResult overwrites from the user's validateState on
                        // success.
                        private int passed = 51;
                        private String returnedMsg = "";

                        @Override
                        public void onResult(Result<Void> result) {
                            Logger.debugLongFormatted("///===/// Authentication after real name: %s", result);
                            // Success maps the refreshed validateState to a flow code, an error
                            // forwards the page's own code and message, and anything else reports
                            // 55 with the cancel text; inProgress is reset after each of the
                            // three.
                            if (result.isSuccess()) {
                                updateResult();
                                callback.onResult(passed, returnedMsg);
                            } else if (result.isError()) {
                                callback.onResult(result.code(), result.message());
                            } else {
                                callback.onResult(55, ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_auth_logic_cancel")));
                            }
                            inProgress = false;
                        }

                        private void updateResult() {
                            int msg;
                            // Example: validateState 1 gives 50 passed, 0 gives 51 rejected, 2
                            // gives 57 with the rejected text, and any other value such as 3 gives
                            // 54 with the auditing text.
                            int state = DeviceManager.getInstance().getUser().validateState;
                            Logger.debugLongFormatted("***///=== map real name state: %d", state);
                            if (state == 1) {
                                passed = 50;
                                msg = ResourceHelper.stringId("m4399_ope_auth_logic_passed");
                            } else if (state == 0) {
                                passed = 51;
                                msg = ResourceHelper.stringId("m4399_ope_auth_logic_rejected");
                            } else if (state == 2) {
                                passed = 57;
                                msg = ResourceHelper.stringId("m4399_ope_auth_logic_rejected");
                            } else {
                                passed = 54;
                                msg = ResourceHelper.stringId("m4399_ope_auth_logic_auditing");
                            }
                            returnedMsg = ResourceHelper.getString(msg);
                        }
                    });
        }
    }
}
