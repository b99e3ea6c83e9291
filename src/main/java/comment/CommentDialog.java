/*
 * Shows the review prompt described by a CommentConfig and records the user's answers in two
 * date-stamped preference entries that CommentManager reads before it shows the prompt again. The
 * constructor replaces DeviceManager's shared publicCallback, so the result GameBoxActivity later
 * reports counts a showing, closes this dialog and toasts one of the two config texts. Close and
 * negative clicks update the counters and dismiss. The top button starts the GameBoxActivity
 * fragment. The positive button dismisses and, unless today's limit is reached, asks
 * CommentManager for another countdown. Every dismiss removes the dialog from DeviceManager's
 * observers.
 */
package comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.ui.AbsActivity;
import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import dialog.LinkHandler;
import model.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends AbsDialog implements Callback<String>, View.OnClickListener, Observer {
    private final CommentConfig config;

    public CommentDialog(@NonNull Activity owner, final CommentConfig config) {
        super(owner, new DialogBuilder()
                .setLayout(ResourceHelper.layoutId("m4399_ope_comment_dialog"))
                .setWidthRes(ResourceHelper.dimenId("m4399_dialog_width_304")));
        setOwnerActivity(owner);
        this.config = config;
        //重写公共回调
        DeviceManager.getInstance().publicCallback = new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                boolean isSuccess = result.isSuccess();
                if (isSuccess) {
                    // 成功，累计次数
                    countExperience();
                    dismiss();
                }
                UiHelper.showToastText(isSuccess ? config.commentSuccessText : config.notCommentText);
            }
        };
    }

    @Override
    protected void bindBody() {
        if (config == null) {
            UiHelper.showToast(ResourceHelper.stringId("m4399_error_broken_state"));
            dismiss();
            return;
        }
        // The observer is registered here, after the config check, and dismiss removes it again.
        DeviceManager.getInstance().addObserver(this);

        ImageView closeView = findViewById(ResourceHelper.viewId("m4399_ope_id_iv_close"));
        closeView.setVisibility(config.showClose ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(this);

        AlignTextView message = findViewById(ResourceHelper.viewId("m4399_ope_id_atv_message"));
        message.setStyledText(config.content, ResourceHelper.colorId("m4399_ope_color_333333"), 3f, 16);
        // Link taps in the message come back through onResult below, which hands the link data to
        // LinkHandler.
        message.setOnALabelClick(this);
        Button topBtn = findViewById(ResourceHelper.viewId("m4399_ope_id_btn_top"));
        Button negativeBtn = findViewById(ResourceHelper.viewId("m4399_ope_id_btn_negative"));
        Button positiveBtn = findViewById(ResourceHelper.viewId("m4399_ope_id_btn_positive"));

        bindButton(topBtn, config.topButton.label);
        bindButton(negativeBtn, config.negativeButton.label);
        bindButton(positiveBtn, config.positiveButton.label);
        // The divider between the two lower buttons appears only when both of them are visible.
        findViewById(ResourceHelper.viewId("m4399_ope_id_line")).setVisibility(
                View.VISIBLE == negativeBtn.getVisibility() && View.VISIBLE == positiveBtn.getVisibility() ?
                        View.VISIBLE : View.GONE);
    }

    /**
     * Labels are rendered as HTML. An empty or null label hides the button and leaves it without a
     * click listener.
     */
    private void bindButton(Button button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(text));
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void bindContent() {
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceHelper.viewId("m4399_ope_id_iv_close")) {
            // 关闭弹窗，累计次数
            countExperience();
            dismiss();
        } else if (id == ResourceHelper.viewId("m4399_ope_id_btn_top")) {
            // 打开 GameBoxActivity
            AbsActivity.newBuilder(getOwnerActivity(), OperateActivity.class)
                    .setFragment(GameBoxActivity.class)
                    .setTheme(ResourceHelper.styleId("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
        } else if (id == ResourceHelper.viewId("m4399_ope_id_btn_negative")) {
            // 记录当前累计次数，此次弹窗结束
            recordNotPrompt();
            dismiss();
        } else if (id == ResourceHelper.viewId("m4399_ope_id_btn_positive")) {
            // 此次弹窗结束
            dismiss();
            // 评价弹窗已执行的总次数是否大于等于预设的值
            if (countExperience()) {
                return;
            }

            // This runs only while today's showing count is still below config.times. The manager
            // then waits config.cycle again before it re-checks the review state.
            DeviceManager.getInstance().commentManager.startCountdown(config);
        }
    }

    /**
     * 弹窗累计次数是否已经执行所预设的总次数
     */
    private boolean countExperience() {
        // Stores "yyyy-MM-dd,count" under its key and returns true once today's count reaches
        // config.times. Example with times 3: an entry for today with 1 becomes 2 and returns
        // false. With 2 it becomes 3, recordNotPrompt runs and it returns true. With 3 nothing is
        // written and it returns true. An empty entry or one from another day is reset to today
        // with 1 and returns false.
        boolean result = false;
        final String KEY = "key_comment_experience_again_times";
        String times = Prefs.getString(KEY, "");
        //当前日期
        String todate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!TextUtils.isEmpty(times)) {
            String[] recordTimes = times.split(",");

            if (recordTimes[0].equals(todate)) {
                if (Integer.parseInt(recordTimes[1]) < this.config.times) {
                    int count = Integer.parseInt(recordTimes[1]) + 1;
                    times = todate + "," + count;
                    Prefs.putString(KEY, times);

                    // 当前累计次数如果大于等于总次数，则结束当天的评价弹窗
                    if (count >= this.config.times) {
                        recordNotPrompt();
                        result = true;
                    }
                } else if (Integer.parseInt(recordTimes[1]) >= this.config.times) {
                    //评价弹窗已执行的总次数
                    result = true;
                }
            } else {
                times = todate + "," + 1;
                Prefs.putString(KEY, times);
            }
        } else {
            times = todate + "," + 1;
            Prefs.putString(KEY, times);
        }

        return result;
    }

    /**
     * 记录当前点击不提示的次数
     */
    private void recordNotPrompt() {
        // Stores "yyyy-MM-dd,count" of the days on which the prompt was declined, adding at most
        // one per day. An entry already dated today is left alone. An older entry grows by 1 while
        // it is below config.maxNotPromptTimes. Example with a limit of 2: an earlier-day entry
        // with 1 becomes today with 2; on a later day it stays at 2 with its old date.
        // CommentManager.isNotPromptBlocked reads this entry.
        final String KEY = "key_comment_not_prompt_times";
        //当前日期
        String todate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String times = Prefs.getString(KEY, "");
        if (!TextUtils.isEmpty(times)) {
            String[] recordTimes = times.split(",");
            if (!recordTimes[0].equals(todate)) {
                // 本次累计的时间不等于上次累计的时间，则累计次数+1
                // 超过最大次数直接不累计。
                if (Integer.parseInt(recordTimes[1]) < this.config.maxNotPromptTimes) {
                    int count = Integer.parseInt(recordTimes[1]) + 1;
                    times = todate + "," + count;
                    Prefs.putString(KEY, times);
                }
            }
        } else {
            times = todate + "," + 1;
            Prefs.putString(KEY, times);
        }
    }

    @Override
    public void onResult(Result<String> result) {
        LinkHandler.handleJump(
                DeviceManager.getInstance().getActivity(), this, result.getData());
    }

    @Override
    public void dismiss() {
        // With cycle 0, CommentManager.retryPrompt runs on every dismiss. It works from the
        // manager's own stored config and clears its showPending flag.
        if (config != null && config.cycle == 0) {
            DeviceManager.getInstance().commentManager.retryPrompt();
        }
        // The observer is removed before the dialog closes, so an account change after dismissal
        // no longer reaches this dialog.
        DeviceManager.getInstance().removeObserver(this);
        super.dismiss();
    }

    @Override
    public void update(Observable o, Object arg) {
        // A UserModel notification means the account changed, so this prompt is closed; any error
        // thrown while dismissing is swallowed.
        if (arg instanceof UserModel) {
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
