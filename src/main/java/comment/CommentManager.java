/*
 * Decides when to show the review prompt for the current user. checkComment asks the server
 * whether the user has already reviewed, then fetches a CommentConfig. It drops the config if the
 * local decline or showing counters written by CommentDialog block it; otherwise it starts a
 * countdown built from config.cycle. When the countdown ends, the review state is checked again
 * and a CommentDialog is shown if the user still has not reviewed. The timer, its listener and the
 * stored config are shared state; release clears them and the observer registration, so an account
 * switch reported by DeviceManager cancels a pending prompt.
 */
package comment;

import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.CountdownTimer;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import model.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {
    /*倒计时*/
    private CountdownTimer timer;
    /*倒计时监听*/
    private CountdownTimer.TimerListener timerListener;
    /*评价弹窗配置*/
    private CommentConfig config;
    /**
     * 为 true 时不自动开始倒计时
     */
    private boolean showPending;

    /**
     * 获取是否展示评价弹窗
     */
    private void requestComment(String type, final Callback<CommentConfig> callback) {
        // The shared parameter map is extended with the user's state and the request type;
        // checkComment passes "2".
        Map<String, String> args = DeviceManager.getInstance().getParamsMap();
        args.put("state", DeviceManager.getInstance().getUser().state);
        args.put("type", type);
        // sendAs runs the reply through CommentConfig.isSuccess and parse, and the result is
        // forwarded unchanged.
        HttpRequest.post()
                .url("https://m.api.example/openapiv2/comment.html")
                .addBodyParams(args)
                .sendAs(CommentConfig.class, new Callback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> result) {
                        callback.onResult(result);
                    }
                });
    }

    /**
     * 最大累计次数弹窗点击不提示
     */
    private boolean isNotPromptBlocked(CommentConfig config) {
        // Reads the entry written by CommentDialog.recordNotPrompt. A decline dated today blocks
        // for the rest of that day. An older entry blocks once its count reaches
        // config.maxNotPromptTimes. Example with a limit of 3: "earlier day,2" lets the prompt
        // through, while "earlier day,3" blocks it. With no entry, the prompt is never blocked.
        final String KEY = "key_comment_not_prompt_times";
        String times = Prefs.getString(KEY, "");
        boolean isBlock = false;
        if (!TextUtils.isEmpty(times)) {
            String[] recordTimes = times.split(",");
            String todate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (recordTimes[0].equals(todate)) {
                // 今天已经点击过不提示，则不再拉起弹窗
                return true;
            } else if (Integer.parseInt(recordTimes[1]) >= config.maxNotPromptTimes) {
                isBlock = true;
            }
        }
        return isBlock;
    }

    /**
     * 弹窗累计次数是否已经执行所预设的总次数
     */
    private boolean isExperienceExhausted(CommentConfig config) {
        // Returns true only when the entry is dated today and its count is at least config.times.
        // A null config, no entry or an entry from another day all return false, so the limit
        // applies per day.
        if (config == null) {
            return false;
        }
        boolean result = false;
        final String KEY = "key_comment_experience_again_times";
        String times = Prefs.getString(KEY, "");
        if (!TextUtils.isEmpty(times)) {
            String[] recordTimes = times.split(",");
            //当前日期
            String todate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (recordTimes[0].equals(todate) && Integer.parseInt(recordTimes[1]) >= config.times) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The order of checks is: global switch, server review state, config fetch, user validity,
     * local limits, then the countdown. A successful state check means the user has already
     * reviewed.
     */
    public void checkComment() {
        // 开关全局控制：关闭时额外全部不提示
        if (!DeviceManager.getInstance()
                .getConfig()
                .commentSwitch
                .enabled) {
            return;
        }
        requestCheckState(new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // 已评价过，不再拉起
                if (result.isSuccess()) {
                    return;
                }
                requestComment("2", new Callback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> result) {
                        // The user may have logged out while the request was in flight, so
                        // validity is checked again in the callback.
                        if (!DeviceManager.getInstance().getUser().isValid()) {
                            return;
                        }
                        if (result.isSuccess()) {
                            CommentConfig config = result.getData();
                            if (isNotPromptBlocked(config)) {
                                return;
                            }
                            if (isExperienceExhausted(config)) {
                                return;
                            }
                            CommentManager.this.config = config;
                            if (!showPending) {
                                startCountdown(config);
                            }
                        }
                    }
                });
            }
        });
    }

    //通过数据同步请求评价状态
    void requestCheckState(final Callback<Void> callback) {
        // The review state is reported as a Result whose success is the body's result flag, with
        // code and message copied over. A failed request becomes Result.FAILURE, which callers
        // handle the same way as "not reviewed".
        Map<String, String> args = DeviceManager.getInstance().getParamsMap();
        args.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequest.post()
                .url("https://m.api.example/openapiv2/comment-check.html")
                .addBodyParams(args).send(new Callback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                if (result.isSuccess()) {
                    JSONObject json = result.getData().getJson();
                    int code = json.optInt("code");
                    boolean isSuccess = json.optBoolean("result");
                    String message = json.optString("message");
                    callback.onResult(new Result<Void>(code, isSuccess, message));
                } else {
                    callback.onResult(Result.FAILURE);
                }
            }
        });
    }

    //重试拉起评价
    void retryPrompt() {
        // 超过最大次数直接不再拉起。
        if (isExperienceExhausted(config)) {
            return;
        }
        if (config != null) {
            requestCheckState(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (!result.isSuccess()) {
                        startCountdown(config);
                    }
                }
            });
        }
        // The flag is reset whether or not a check was started.
        this.showPending = false;
    }

    /**
     * Can run repeatedly: after the first call, the timer and listener are null, so only the
     * observer removal repeats.
     */
    void release() {
        DeviceManager.getInstance().removeObserver(this);
        if (timer != null && timerListener != null) {
            timer.stop();
            timer.remove(timerListener);
            timer = null;
            timerListener = null;
        }
    }

    //开始倒计时
    void startCountdown(final CommentConfig config) {
        // Cancels any earlier countdown, so at most one timer runs; it also drops the observer,
        // so that is added after it.
        release();
        DeviceManager.getInstance().addObserver(this);
        this.config = config;

        // The listener is built from config.cycle, and the prompt path starts on the first tick
        // where current reaches the listener's duration.
        timer = new CountdownTimer(1L);
        //cycle 弹窗延迟时间
        timerListener = new CountdownTimer.TimerListener(config.cycle) {
            @Override
            public void onTick(boolean stop, long leftovers, long current, long elapsed) {
                // 未登录(切换账号后)，直接终止
                if (!DeviceManager.getInstance().getUser().isValid()) {
                    release();
                    return;
                }
                // release runs before the asynchronous check, so no later tick can start a second
                // check. The stored config is cleared at once, while the callback keeps the final
                // parameter.
                if (current >= duration) {
                    release();
                    requestCheckState(new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            // 当前为未评价状态，拉起弹窗
                            if (!result.isSuccess()) {
                                // The dialog is attached to whatever activity DeviceManager
                                // reports as current when the check returns.
                                new CommentDialog(DeviceManager.getInstance().getActivity(), config).show();
                            }
                        }
                    });
                    CommentManager.this.config = null;
                }
            }
        };
        timer.addListener(timerListener);
        timer.start();
    }

    /* 切换账号 重置 release*/
    @Override
    public void update(Observable o, Object arg) {
        // An account change cancels the countdown and stops observing until startCountdown
        // registers again.
        if (arg instanceof UserModel) {
            release();
        }
    }
}
