/*
 * Builds the drawer variant named by AuthConfig.dialogType and wires its buttons to AuthStep runs.
 * Every variant extends LogicDialog, which provides content binding, the skip and close buttons
 * and finishWith; the subclasses differ only in how step results end the dialog. A final 50 or 54
 * finishes the dialog and reports upward. A 55 is ignored so the drawer stays open after a cancel.
 * Any other code just shows a toast with the reason and leaves the user free to click again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;

/**
 * 根据配置创建具体的 Dialog
 */
class DialogFactory {
    /**
     * 创建 Dialog. 有主按钮 | 主按钮|其他按钮 | 主按钮&主按钮 | 关闭按钮
     */
    static AbsDialog create(Activity context, AuthConfig config, FlowController callback) {
        // Values come from AuthConfig.parse: 3 means two chained links, 4 a main button with an
        // optional other button (also a pending non-close main button), 2 a single main button,
        // and 1 a pending audit with a close main button. Any other value gets a plain message
        // dialog.
        if (config.dialogType == 3) {
            return new AndDialog(context, config, callback);
        } else if (config.dialogType == 4) {
            return new OrDialog(context, config, callback);
        } else if (config.dialogType == 2) {
            return new UnaryDialog(context, config, callback);
        } else if (config.dialogType == 1) {
            return new AuditDialog(context, config, callback);
        } else {
            return createMissingConfigDialog(context, callback);
        }
    }

    /**
     * Reports 57 only when the message dialog is dismissed, so the caller hears nothing until the
     * user closes it.
     */
    private static AbsDialog createMissingConfigDialog(Activity context, FlowController callback) {
        AbsDialog dialog = new MessageDialog(context, new AbsDialog.DialogBuilder()
                .setTitleRes(ResourceHelper.stringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onResult(57, ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    /**
     * 审核状态的抽屉
     */
    private static class AuditDialog extends LogicDialog {
        public AuditDialog(@NonNull Activity context, AuthConfig config, FlowController callback) {
            super(context, config, callback);
        }

        @Override
        protected void bindBody() {
            super.bindBody();

            // The main button here runs no step; like the close button through onDeny, it reports
            // 54 pending.
            setOnClick(ResourceHelper.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithCode(54, ResourceHelper.stringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }

        /**
         * 关闭时按待审核返回
         */
        @Override
        protected void onDeny() {
            // Replaces the base deny code 52, so closing an audit drawer still reads as pending.
            finishWithCode(54, ResourceHelper.stringId("m4399_ope_auth_logic_auditing"));
        }
    }

    /**
     * 单个主按钮抽屉单一逻辑
     */
    private static class UnaryDialog extends LogicDialog {

        public UnaryDialog(@NonNull Activity context, AuthConfig config, FlowController callback) {
            super(context, config, callback);
        }

        @Override
        protected void bindBody() {
            super.bindBody();

            setOnClick(ResourceHelper.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null firstLink or an unknown link type makes runFirstStep call
                    // onStepError, which finishes with 57 instead of calling this callback.
                    runFirstStep(config.mainButton.firstLink, new FlowController() {
                        @Override
                        public void onResult(int code, @Nullable String reason) {
                            Logger.debugLongFormatted("///=== UnaryDialog AuthStep firstStep: %s, %s", code, reason);
                            // 55, the cancel code, shows nothing and keeps the drawer open; other
                            // codes such as 51 or 57 only toast.
                            if (code == 50 || code == 54) {  // 认证通过或待审核
                                finishWith(code, reason);
                            } else if (code != 55) {
                                UiHelper.showToastText(reason);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A&&B 主按钮抽屉逻辑
     */
    private static class AndDialog extends LogicDialog {

        public AndDialog(@NonNull Activity context, AuthConfig config, FlowController callback) {
            super(context, config, callback);
        }

        @Override
        protected void bindBody() {
            super.bindBody();

            setOnClick(ResourceHelper.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: the first step returns 50, so the second link runs. If that returns
                    // 54, the dialog finishes with 54. If it returns 51, a toast shows and the
                    // next click runs the first step again, which for an ID card step already
                    // passed returns 50 at once.
                    runFirstStep(config.mainButton.firstLink, new FlowController() {
                        @Override
                        public void onResult(int code, @Nullable String reason) {
                            Logger.debugLongFormatted("///=== AndDialog AuthStep useFirstStep: %s, %s", code, reason);
                            if (code == 50) {  // 第一步认证通过
                                // 继续第二步
                                runSecondStep(config.mainButton.secondLink, new FlowController() {
                                    @Override
                                    public void onResult(int code, @Nullable String reason) {
                                        Logger.debugLongFormatted("///=== AndDialog AuthStep useSecondStep: %s, %s", code, reason);
                                        if (code == 50 || code == 54) { // 第二步认证通过或待审核
                                            finishWith(code, reason);
                                        } else if (code != 55) {
                                            UiHelper.showToastText(reason);
                                        }
                                    }
                                });
                            } else if (code == 54) {      // 第一步认证待审核, 直接返回
                                finishWith(code, reason);
                            } else if (code != 55) {
                                UiHelper.showToastText(reason);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A||B 逻辑的双主按钮抽屉
     */
    private static class OrDialog extends LogicDialog {

        public OrDialog(@NonNull Activity context, AuthConfig config, FlowController callback) {
            super(context, config, callback);
        }

        @Override
        protected void bindBody() {
            super.bindBody();
            bindOtherButton();
            setOnClick(ResourceHelper.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The main and other buttons share the same result handling but cache separate
                    // steps: the main button uses firstStep, and the other button uses secondStep
                    // built from otherLink's first link.
                    runFirstStep(config.mainButton.firstLink, createResultCallback());
                }
            });
        }

        private void bindOtherButton() {
            // bindButton hides the other button when otherLink is null; the click handler below is
            // still attached, but a view that is GONE receives no clicks.
            bindButton(ResourceHelper.viewId("m4399_ope_auth_logic_other_btn"), config.otherLink);
            if (config.otherLink != null) {
                // 有其他按钮时, 主按钮上边距改为 4dp
                TextView mainBtn = findViewById(ResourceHelper.viewId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams lp = mainBtn.getLayoutParams();
                // The margin only changes when the parent supplies MarginLayoutParams; otherwise
                // the inflated layout is kept.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.topMargin = ResourceHelper.dpToPx(4.0F);
                    mainBtn.setLayoutParams(mlp);
                }
            }

            setOnClick(ResourceHelper.viewId("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runSecondStep(config.otherLink.firstLink, createResultCallback());
                }
            });
        }

        /**
         * A new handler is built for each click; 50 and 54 both finish the dialog, 55 stays silent
         * and any other code toasts.
         */
        private FlowController createResultCallback() {
            return new FlowController() {
                @Override
                public void onResult(int code, @Nullable String reason) {
                    Logger.debugLongFormatted("///=== OrDialog AuthStep: %s, %s", code, reason);
                    if (code == 50) {  // 已认证, 直接返回
                        finishWith(code, reason);
                    } else if (code == 54) {  // 待审核, 直接返回
                        finishWith(code, reason);
                    } else if (code != 55) {
                        UiHelper.showToastText(reason);
                    }
                }
            };
        }
    }
}
