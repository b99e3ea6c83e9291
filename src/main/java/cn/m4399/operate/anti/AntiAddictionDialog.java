/*
 * Shows the anti-addiction time-limit dialog described by an AntiInfo. It has a styled title and
 * content, an optional remaining-time row, an optional detail row, and button labels whose links
 * are made tappable. bindBody fills the views. For each text holding %before_start% it starts a
 * countdown task on one shared OnlineTimer, which rewrites that text on every tick. When a task's
 * online seconds reach its limit, the timer is stopped and the anti-addiction state is rechecked,
 * which may dismiss the dialog and restart the flow. Link taps from the styled labels come back
 * through onResult.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.AntiInfo;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.LoginCodes;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.OnlineTimer;
import floatball.FloatBall;
import dialog.LinkHandler;
import model.Result;

/**
 * 在线时长限制对话框
 */
public class AntiAddictionDialog extends ActionDialog implements Callback<String> {

    private final float dimAmount;
    private final CharSequence negativeText;
    private final CharSequence positiveText;
    private final View.OnClickListener detailClickListener;

    private final String detail;
    private final String content;
    public String title;

    /*
     * 时长控制界限, 以秒为单位
     */
    public long beforeStartSec;
    /**
     * Remaining-seconds mark that decides which remaining-time title is shown and when the
     * countdown row switches to countdownFormat.
     */
    public long thresholdSec;
    public String beforeStartFormat;
    public String countdownFormat;
    public String beforeThresholdText;
    public String afterThresholdText;
    public String remainingFormat;

    /**
     * 创建防沉迷在线时长控制对话框.
     *
     * @param activity               宿主 activity
     * @param info                   提示信息
     * @param detailClickListener    详情点击事件
     * @param negativeListener       取消按钮事件
     * @param positiveListener       确定按钮事件
     */
    AntiAddictionDialog(Activity activity, AntiInfo info, View.OnClickListener detailClickListener,
                        DialogInterface.OnClickListener negativeListener,
                        DialogInterface.OnClickListener positiveListener) {
        // Without content a normal dialog width is enough, so only dialogs with content get the
        // big width.
        super(activity,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceUtils.layoutId("m4399_ope_aga_dialog"))
                        .setWidthRes(TextUtils.isEmpty(info.content) ? ResourceUtils.dimenId("m4399_dialog_width_normal") : ResourceUtils.dimenId("m4399_ope_dialog_width_big"))
                        .setNegativeButton(info.negativeText(), negativeListener)
                        .setPositiveButton(info.positiveText(), positiveListener));

        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeText = info.negativeText();
        positiveText = info.positiveText();

        title = info.title;
        content = info.content;
        // An absent detail becomes an empty string, which keeps the detail row hidden in bindBody.
        detail = info.detail == null ? "" : info.detail.name;
        this.detailClickListener = detailClickListener;

        beforeStartSec = info.beforeStartSec;
        thresholdSec = info.thresholdSec;
        beforeStartFormat = info.beforeStartFormat;
        countdownFormat = info.countdownFormat;
        beforeThresholdText = info.beforeThresholdText;
        afterThresholdText = info.afterThresholdText;
        remainingFormat = info.remainingFormat;
        dimAmount = info.dimAmount;

        // Only a dialog raised during login closes the login loading indicator, and only when the
        // config asks for it.
        if (DeviceManager.getInstance().getConfig().antiConfig.closeLoading && info.atLogin) {
            AccountFlow.dismissLoading();
        }
    }

    /**
     * Both fields must be set for anything to happen. Clearing them lets a later startCountdown
     * create a fresh timer.
     */
    private void stopTimer() {
        if (timeConsumeController != null && timerTask != null) {
            timeConsumeController.stop();
            timeConsumeController.removeTask(timerTask);

            timeConsumeController = null;
            timerTask = null;
        }
    }

    /**
     * One timer is shared by every countdown in this dialog. timerTask holds only the task added
     * most recently.
     */
    private OnlineTimer timeConsumeController;
    private OnlineTimer.Task timerTask;

    /**
     * Breaks the seconds into day, hour, minute and second, each as the remainder left by the
     * larger unit, then fills the matching placeholders. For example, 90061 s gives 1 day, 1 h, 1
     * min, 1 s. The template "%hour%h%min%m" becomes "1h1m", because whole days are dropped when
     * %day% is absent.
     */
    private String formatCountdown(long seconds, String template) {
        long day = seconds / 86400,
                hour = seconds % 86400 / 3600,
                minutes = seconds % 3600 / 60,
                secondsRest = seconds % 60;

        // An empty template yields an empty string, and a template without any placeholder is
        // returned unchanged.
        if (TextUtils.isEmpty(template)) return "";
        if (!template.contains("%day%") && !template.contains("%hour%") && !template.contains("%min%") && !template.contains("%sec%")) {
            return template;
        }

        String formatted = "";
        if (template.contains("%day%")) {
            formatted = template.replace("%day%", day + "");
        }
        if (template.contains("%hour%")) {
            // The first placeholder replaced works on the template. Later ones chain onto the
            // partly formatted string.
            if (formatted.isEmpty()) {
                formatted = template.replace("%hour%", hour + "");
            } else {
                formatted = formatted.replace("%hour%", hour + "");
            }
        }
        if (template.contains("%min%")) {
            if (formatted.isEmpty()) {
                formatted = template.replace("%min%", minutes + "");
            } else {
                formatted = formatted.replace("%min%", minutes + "");
            }
        }
        if (template.contains("%sec%")) {
            if (formatted.isEmpty()) {
                formatted = template.replace("%sec%", secondsRest + "");
            } else {
                formatted = formatted.replace("%sec%", secondsRest + "");
            }
        }
        return formatted;
    }

    private void setDimAmount(float dim) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dim;
        window.setAttributes(lp);
    }

    /**
     * The new ClickableSpan takes the URLSpan's exact range and flags. Removing the URLSpan leaves
     * LinkHandler as the only thing that acts on the tap, and the link is drawn without an
     * underline.
     */
    private void replaceUrlSpan(SpannableStringBuilder stringBuilder, final URLSpan span) {
        int spanFlags = stringBuilder.getSpanFlags(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LinkHandler.handleJump(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        stringBuilder.setSpan(clickableSpan, stringBuilder.getSpanStart(span), stringBuilder.getSpanEnd(span), spanFlags);
        stringBuilder.removeSpan(span);
    }

    /**
     * Does nothing when the label has no URLSpan. Otherwise it also makes the press highlight
     * transparent and enables link movement so that the spans receive taps.
     */
    private void stripLinks(TextView txtView) {
        CharSequence text = txtView.getText();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        URLSpan[] oldSpans = stringBuilder.getSpans(0, text.length(), URLSpan.class);
        if (oldSpans.length > 0) {
            for (URLSpan span : oldSpans) replaceUrlSpan(stringBuilder, span);
            txtView.setText(stringBuilder);
            txtView.setHighlightColor(ResourceUtils.color(android.R.color.transparent));
            txtView.setMovementMethod(LinkMovementMethod.getInstance());
            // Drops the label's own click listener, so only the link spans respond to taps.
            txtView.setOnClickListener(null);
        }
    }

    /**
     * 启动以秒为单位的计时任务, 每次回调时计算剩余秒数, 格式化后显示更新到 target 对象.
     *
     * @param tipTxtVw          剩余时长标题, 可为 null
     * @param target            显示要展示格式化时长的对象
     * @param threshold         计时上限（秒）
     * @param template          要显示的格式化内容
     * @param keyword           要从模板中替换的内容
     */
    private void startCountdown(TextView tipTxtVw, final View target, long threshold, final String template, final String keyword) {
        if (timeConsumeController == null) {
            timeConsumeController = new OnlineTimer(1);
        }

        // Remaining seconds are limitSec minus onlineSec, clamped to zero before formatting, so
        // the display never shows a negative time.
        timerTask = new OnlineTimer.Task(threshold) {
            @Override
            public void onTick(boolean online, long expireSec, long onlineSec, long spanSec) {
                Logger.debugLongFormatted("====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now sleepSec: %s sec", hashCode(), limitSec, onlineSec);
                // Reaching the limit stops every countdown on the shared timer before the state
                // recheck starts.
                if (onlineSec >= limitSec) {
                    stopTimer();
                    logoutAndDismiss();
                }

                /* 剩余秒数 */
                long seconds = (limitSec - onlineSec);
                // The styled labels are redrawn from the original template on each tick, with the
                // placeholder filled by beforeStartFormat.
                if (target instanceof AlignTextView) {
                    AlignTextView atv = (AlignTextView) target;
                    int textColor = ResourceUtils.colorOf("m4399_ope_color_666666");
                    float spacing = 4.0f;
                    int textSize = 14;
                    if (template.contains(keyword)) {
                        atv.setStyledText(template.replaceAll(keyword, formatCountdown(seconds < 0 ? 0 : seconds, beforeStartFormat)), textColor, spacing, textSize);
                    }
                } else if (target instanceof TextView) {
                    TextView txtVw = (TextView) target;
                    // With a title view passed in, the countdown text stays at its initial value
                    // until remaining seconds drop below thresholdSec. For example, with
                    // beforeStartSec 600 and thresholdSec 300, both views switch once 301 s are
                    // online and 299 remain.
                    if (tipTxtVw != null) {
                        if (seconds < thresholdSec) {
                            tipTxtVw.setText(afterThresholdText);
                        }
                        if (seconds < thresholdSec) {
                            txtVw.setText(Html.fromHtml(formatCountdown(seconds < 0 ? 0 : seconds, countdownFormat)));
                        }
                    } else {
                        if (template.contains(keyword)) {
                            txtVw.setText(Html.fromHtml(template.replaceAll(keyword, formatCountdown(seconds < 0 ? 0 : seconds, beforeStartFormat))));
                        }
                    }
                }
            }
        };
        timeConsumeController.addTask(timerTask);

        // The task is added before start() so that its first tick is not missed.
        timeConsumeController.start();
    }

    /**
     * If the login has expired, only a toast is shown and the dialog stays open. Any other answer
     * finishes a successful login, closes the dialog and restarts the anti-addiction flow.
     */
    private void logoutAndDismiss() {
        DeviceManager sdk = DeviceManager.getInstance();
        sdk.getAntiAddiction().checkState(sdk.getUser(), true, false, new Callback<AccountResult>() {
            @Override
            public void onResult(Result<AccountResult> result) {
                if (LoginCodes.isLoginExpired(result)) {
                    UiHelper.showToastText(result.getMessage());
                } else {
                    if (LoginCodes.isLoginOk(result)) {
                        LoginCodes.finishLogin();
                    }
                    dismiss();
                    DeviceManager.getInstance().getAntiAddiction().restart();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Closing waits 800 ms on the calling thread's looper. Any failure of the real dismiss is
        // swallowed, so repeated calls do no harm.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                try {
                    AntiAddictionDialog.super.dismiss();
                } catch (Throwable ignored) { }
            }
        }, 800);
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        // Only labels with text are processed, so an absent button is left alone.
        if (!TextUtils.isEmpty(negativeText)) {
            stripLinks(findViewById(ResourceUtils.viewId("m4399_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            stripLinks(findViewById(ResourceUtils.viewId("m4399_id_tv_positive")));
        }
    }

    @Override
    protected void bindBody() {
        // With no buttons, bottom padding is added so the body does not touch the dialog edge.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(ResourceUtils.viewId("m4399_ope_id_fll_aga_parent")).setPadding(0, 0, 0, ResourceUtils.dp2px(20));
        }

        AlignTextView atvTitle = (AlignTextView) findViewById(ResourceUtils.viewId("m4399_ope_id_atv_title"));
        int textColor = ResourceUtils.colorOf("m4399_ope_color_666666");
        float spacing = 4.0f;
        int textSize = 15;
        // Shows the initial value right away, so the text is correct before the first timer tick.
        atvTitle.setStyledText(!TextUtils.isEmpty(title) && title.contains("%before_start%") ? title.replaceAll("%before_start%", formatCountdown(beforeStartSec, beforeStartFormat)) : title, textColor, spacing, textSize);
        // No countdown runs when there is no time before the start or no placeholder to update.
        if (beforeStartSec > 0 && !TextUtils.isEmpty(title) && title.contains("%before_start%")) {
            startCountdown(null, atvTitle, beforeStartSec, title, "%before_start%");
        }

        AlignTextView atvTips = (AlignTextView) findViewById(ResourceUtils.viewId("m4399_ope_id_atv_content"));
        textColor = ResourceUtils.colorOf("m4399_ope_color_888888");
        spacing = 3.0f;
        textSize = 12;
        atvTips.setStyledText(!TextUtils.isEmpty(content) && content.contains("%before_start%") ? content.replaceAll("%before_start%", formatCountdown(beforeStartSec, beforeStartFormat)) : content, textColor, spacing, textSize);
        if (beforeStartSec > 0 && !TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            startCountdown(null, atvTips, beforeStartSec, content, "%before_start%");
        }

        // Link taps in both labels are delivered to onResult.
        atvTitle.setOnALabelClick(this);
        atvTips.setOnALabelClick(this);

        // The remaining-time row is used only when both limits are positive.
        if (beforeStartSec > 0 && thresholdSec > 0) {
            TextView tvTitle = findViewById(ResourceUtils.viewId("m4399_ope_id_tv_remaining_title"));
            TextView tvCountdown = findViewById(ResourceUtils.viewId("m4399_ope_id_tv_remaining_time"));
            // When the start is still beyond the threshold, the title view is handed to the
            // countdown so it can switch to afterThresholdText later. Otherwise the countdown view
            // follows remainingFormat.
            boolean beforeThreshold = beforeStartSec >= thresholdSec;
            String remainingTimeTitle = beforeThreshold ? beforeThresholdText : afterThresholdText;
            tvTitle.setVisibility(TextUtils.isEmpty(remainingTimeTitle) ? View.GONE : View.VISIBLE);
            tvTitle.setText(Html.fromHtml(remainingTimeTitle));
            boolean showCountdown = !TextUtils.isEmpty(remainingFormat);
            tvCountdown.setVisibility(showCountdown ? View.VISIBLE : View.GONE);
            if (showCountdown) {
                tvCountdown.setText(Html.fromHtml(remainingFormat.contains("%before_start%") ? remainingFormat.replaceAll("%before_start%", formatCountdown(beforeStartSec, beforeStartFormat)) : remainingFormat));
                startCountdown(beforeThreshold ? tvTitle : null, tvCountdown, beforeStartSec, remainingFormat, "%before_start%");
            }
            // The container hides when both of its children are hidden.
            boolean visible = tvTitle.getVisibility() == View.VISIBLE || tvCountdown.getVisibility() == View.VISIBLE;
            findViewById(ResourceUtils.viewId("m4399_ope_id_ll_remaining")).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        TextView tvDetail = findViewById(ResourceUtils.viewId("m4399_ope_id_tv_detail"));
        if (!TextUtils.isEmpty(detail)) {
            tvDetail.setText(detail);
            View layoutDetail = findViewById(ResourceUtils.viewId("m4399_ope_id_ll_detail"));
            layoutDetail.setVisibility(View.VISIBLE);
            layoutDetail.setOnClickListener(detailClickListener);
        }

        setDimAmount(dimAmount);

        DeviceManager sdk = DeviceManager.getInstance();
        // Tells the coupon holder that an anti-addiction scene is on screen. onStop reports its
        // removal.
        sdk.getCouponHolder().onSceneShown(FloatBall.Mode.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch is reported to the coupon holder before normal dialog handling.
        DeviceManager.getInstance().getCouponHolder().onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The window is gone: the ball comes back once no other anti window shows.
        DeviceManager.getInstance().getCouponHolder().dismiss(FloatBall.Mode.ANTI);
    }

    /**
     * The result's data is used as the jump target for a tapped label link.
     */
    @Override
    public void onResult(Result<String> result) {
        LinkHandler.handleJump(getOwnerActivity(), this, result.getData());
    }
}
