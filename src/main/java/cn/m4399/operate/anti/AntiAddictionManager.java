/*
 * Drives anti-addiction through the AntiAddiction instance created in start, acting as its
 * DialogCallback. AntiAddiction makes the requests and calls back here to show windows and to
 * report a finished request. Every finish call goes to schedule, which keeps one repeating
 * heartbeat in DelayedTaskRunner, its period being the server's heartbeatInterval in seconds.
 * stop, onAdult and onDestroy halt the loop, while checkUser, restart and reset return state to
 * idle so a later finish can start it again. Windows shown through showDialog are kept one at a
 * time in current, and each new one closes the previous one.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.util.Map;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.ActivityNotice;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Announcement;
import cn.m4399.operate.AntiInfo;
import cn.m4399.operate.AntiPopup;
import cn.m4399.operate.RealNameTipPage;
import cn.m4399.operate.Callback;
import cn.m4399.operate.FormPage;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import dialog.LinkHandler;
import model.Result;
import page.ListPage;
import page.OptionPage;

/**
 * Runs anti-addiction for the current user. DeviceManager creates it and starts it once the
 * remote config has loaded; login checks each user through it, and it then sends the heartbeat
 * every interval and shows the windows the server asks for.
 */
public class AntiAddictionManager implements DialogCallback {
    /**
     * Idle lets the next schedule post the heartbeat, running means a heartbeat is posted, and
     * stopped blocks schedule until start, checkUser, restart or reset sets idle again.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_STOPPED = 2;
    /**
     * onShowResult strips this prefix from a clicked link before handing it to LinkHandler.
     */
    private static final String CUSTOM_ON_CLICK = "customonclick:";

    private final DelayedTaskRunner runner = new DelayedTaskRunner();
    /**
     * Each tick asks AntiAddiction to refresh only while DeviceManager reports the user valid.
     * Otherwise the tick does nothing, but the loop keeps running.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (anti != null && DeviceManager.getInstance().isUserValid()) {
                anti.refresh();
            }
        }
    };
    private AntiAddiction anti;
    private boolean enabled = true;
    /**
     * AntiAddiction sets these through setCancelable and setVisible. onShow and onResume also make
     * the manager visible, and onShowDetail briefly changes cancelable.
     */
    private boolean cancelable = true;
    private boolean visible = true;
    /**
     * Set from onRequest's autoComplete flag and copied into each detail window.
     */
    private boolean atLogin;
    private int state = STATE_IDLE;
    /**
     * The period in seconds of the heartbeat now posted, or 0 when none is posted. schedule
     * compares it with heartbeatInterval so an unchanged loop is not posted again.
     */
    private int scheduledInterval;
    /**
     * Elapsed-realtime millis of the last getDuration call. A value of 0 means there was no
     * earlier request, so the next duration reported is 0.
     */
    private long lastRequestAt;
    private Dialog current;

    public AntiAddictionManager() {
    }

    /**
     * Called once the remote config has loaded: the heartbeat reads its settings.
     */
    public void start() {
        // A new AntiAddiction replaces any earlier one, and state returns to idle so its first
        // finish can start the loop.
        anti = new AntiAddiction(this);
        state = STATE_IDLE;
    }

    /**
     * Turns the heartbeat loop on or off; login turns it off while it checks a new user.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Disabling drops the posted heartbeat. scheduledInterval is cleared so that a later
            // schedule does not treat the old loop as still posted.
            runner.cancelAll();
            scheduledInterval = 0;
        }
    }

    /**
     * The login check of a user; the loop starts again once the server has answered.
     */
    public void checkUser(UserModel user, final Callback<AccountResult> callback) {
        if (anti == null) {
            return;
        }
        // AntiAddiction gets to notice a changed uid before the login request. lastRequestAt is
        // cleared so the first duration reported for this user is 0.
        anti.checkUidChanged();
        lastRequestAt = 0;
        enabled = true;
        state = STATE_IDLE;
        anti.login(user, callback);
    }

    /**
     * This overload, check and checkState all pass straight to refresh. So unlike the two-argument
     * checkUser, they do not reset the loop state or the duration mark.
     */
    public void checkUser(UserModel user, boolean autoComplete, boolean withGuide, Callback<AccountResult> callback) {
        refresh(user, autoComplete, withGuide, callback);
    }

    public void check(UserModel user, boolean autoComplete, boolean withGuide, Callback<AccountResult> callback) {
        refresh(user, autoComplete, withGuide, callback);
    }

    public void checkState(UserModel user, boolean autoComplete, boolean withGuide, Callback<AccountResult> callback) {
        refresh(user, autoComplete, withGuide, callback);
    }

    /**
     * Asks the server again for the user's state, outside the loop.
     */
    public void refresh(UserModel user, boolean autoComplete, boolean withGuide, Callback<AccountResult> callback) {
        if (anti == null) {
            return;
        }
        anti.requestSilently(user, autoComplete, withGuide, callback);
    }

    public void refreshState() {
        if (anti != null) {
            anti.refresh();
        }
    }

    /**
     * The user's state changed (real name bound): a window held back is shown now.
     */
    public void notifyChanged() {
        if (anti != null) {
            // The env is null here, while the close on onShowPage and the button on onShowNotice
            // pass their own env.
            anti.finishPending(null);
        }
    }

    /**
     * Starts over for the same user: the loop and the one-time windows.
     */
    public void restart() {
        if (anti == null) {
            return;
        }
        // With the old heartbeat cancelled and state idle, the next schedule posts a new heartbeat
        // instead of keeping the old one.
        runner.cancelAll();
        scheduledInterval = 0;
        anti.reset();
        state = STATE_IDLE;
        enabled = true;
        anti.refresh();
    }

    /**
     * The user logged out.
     */
    public void reset() {
        // stop leaves the state as stopped. Setting idle afterwards lets a later finish start the
        // loop without calling start again.
        stop();
        if (anti != null) {
            anti.reset();
        }
        state = STATE_IDLE;
    }

    public void stop() {
        runner.cancelAll();
        scheduledInterval = 0;
        // While stopped, schedule returns early, so callbacks that arrive after stop cannot bring
        // the heartbeat back.
        state = STATE_STOPPED;
        dismiss();
    }

    public void exitGame() {
        stop();
    }

    public void onQuit() {
        stop();
    }

    /**
     * An adult plays without limits: no more heartbeats for this user.
     */
    public void onAdult() {
        // Unlike stop, this leaves any window on screen open.
        runner.cancelAll();
        scheduledInterval = 0;
        state = STATE_STOPPED;
    }

    public void dismiss() {
        // current is cleared even when its window was already closed, so calling this again does
        // nothing.
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
    }

    private void schedule() {
        // Nothing is posted while disabled, while stopped, or before start has created anti.
        if (!enabled || state == STATE_STOPPED || anti == null) {
            return;
        }
        int interval = anti.heartbeatInterval;
        // A loop already running at the same period is left alone, so repeated finish calls do not
        // restart its timer. Example: with 60 posted and heartbeatInterval still 60, this returns.
        // If the interval changes to 120, the old loop is cancelled and a 120000 ms repeat is
        // posted.
        if (state == STATE_RUNNING && interval == scheduledInterval) {
            return;
        }
        runner.cancelAll();
        scheduledInterval = interval;
        state = STATE_RUNNING;
        runner.postRepeatedForever(heartbeat, interval * 1000L);
    }

    private Activity activity() {
        Activity activity = DeviceManager.getInstance().getActivity();
        // Returns null when DeviceManager has no live activity, and each show method here then
        // returns without showing anything.
        return ActivityUtils.isAlive(activity) ? activity : null;
    }

    private void showDialog(Dialog dialog) {
        // While hidden, the window is dropped, not queued for later.
        if (!visible) {
            return;
        }
        dismiss();
        current = dialog;
        // cancelable is applied when the window is shown, which is why onShowDetail sets it just
        // before calling showDialog.
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    // DialogCallback

    @Override
    public void onRequest(boolean autoComplete) {
        atLogin = autoComplete;
    }

    @Override
    public long getDuration() {
        long now = SystemClock.elapsedRealtime();
        // Returns the whole seconds since the previous call, then moves the mark to now. Example:
        // calls at 10000 ms and 70500 ms return 0, then 60.
        long duration = lastRequestAt == 0 ? 0 : (now - lastRequestAt) / 1000;
        lastRequestAt = now;
        return duration;
    }

    @Override
    public void finish() {
        schedule();
    }

    @Override
    public void onRestricted() {
        DeviceManager.getInstance().restricted.setEnabled(true);
    }

    @Override
    public void onShow(Map<String, Object> env) {
        visible = true;
    }

    @Override
    public void onResume() {
        visible = true;
    }

    @Override
    public void onPause() {
    }

    /**
     * The server changed the heartbeat's period: the loop takes the new one.
     */
    @Override
    public void onHide() {
        // Only a running loop is re-timed. Dropping to idle makes schedule cancel and repost, even
        // when the interval equals the posted one.
        if (state == STATE_RUNNING) {
            state = STATE_IDLE;
            schedule();
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void onShowOption(OptionPage option, Map<String, Object> env) {
    }

    @Override
    public void onShowList(ListPage page, Map<String, Object> env) {
    }

    @Override
    public void onShowForm(FormPage form, Map<String, Object> env) {
    }

    /**
     * The online-time limit window. A blocking one stays up, and its buttons end the game.
     */
    @Override
    public void onShowDetail(final AntiInfo window, Map<String, Object> env) {
        final Activity activity = activity();
        if (activity == null || window == null) {
            return;
        }
        window.atLogin = atLogin;
        // Only an AntiPopup with blocking set counts as blocking, and any other AntiInfo window
        // can be closed.
        final boolean blocking = window instanceof AntiPopup && ((AntiPopup) window).blocking;
        DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener. A closable window just closes, while a
                // blocking one stops the manager and quits the game through SdkInfo.
                if (!blocking) {
                    dialog.dismiss();
                } else {
                    onQuit();
                    SdkInfo.quitGame(activity);
                }
            }
        };
        View.OnClickListener detail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkHandler.handleJump(activity, null, window.detail.url);
            }
        };
        AntiAddictionDialog dialog = new AntiAddictionDialog(activity, window, detail, close, close);
        // cancelable is lowered only around this showDialog call. Afterwards it is set to true,
        // whatever setCancelable had given before.
        cancelable = !blocking;
        showDialog(dialog);
        cancelable = true;
    }

    /**
     * The warning of code 202. Its button closes it, or opens the link the server gives with it.
     */
    @Override
    public void showWarning(AntiPopup warning, Map<String, Object> env, final String action, final String extra) {
        final Activity activity = activity();
        if (activity == null) {
            return;
        }
        ActivityNotice notice = new ActivityNotice();
        notice.title = warning.title;
        notice.content = warning.content;
        notice.tips = warning.tip;
        // The button text falls back from the positive text to the negative text, then to the
        // confirm string when both are empty.
        String text = TextUtils.isEmpty(warning.positiveText()) ? warning.negativeText() : warning.positiveText();
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayoutId("m4399_ope_anti_warn_dialog"))
                .setWidthRes(ResourceHelper.getDimenId("m4399_ope_dialog_width_304"))
                .setPositiveButton(TextUtils.isEmpty(text) ? ResourceHelper.getString("m4399_action_confirm") : text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The server's link is followed unless the action is exit_popup or
                                // no link came with it. Either way, the dialog then closes.
                                if (!"exit_popup".equals(action) && !TextUtils.isEmpty(extra)) {
                                    LinkHandler.handleJump(activity, dialog, extra);
                                }
                                dialog.dismiss();
                            }
                        });
        showDialog(new AntiWarnDialog(activity, notice, builder));
    }

    /**
     * The real-name notice (verify, guide) or the real-name form (binding). The notice's account
     * row switches the account.
     */
    @Override
    public void onShowPage(AntiInfo page, final Map<String, Object> env, AccountResult.Type type, int position) {
        final Activity activity = activity();
        if (activity == null || page == null) {
            return;
        }
        // Binding goes to RealNameFlow's own dialog, which is not kept in current.
        if (type == AccountResult.Type.BINDING) {
            RealNameFlow.showRealNameDialog(activity);
            return;
        }
        final GuestAuthDialog dialog = new GuestAuthDialog(activity, page);
        dialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (anti != null) {
                    // Closing the notice lets AntiAddiction carry on with the step it held back,
                    // using this window's env.
                    anti.finishPending(env);
                }
            }
        });
        dialog.setLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice closes only when the quick login succeeds. Otherwise the error is
                // shown as a toast and the notice stays up.
                AccountFlow.quickLogin(activity, 25, new Callback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            dialog.dismiss();
                        } else {
                            UiHelper.showToastText(result.getMessage());
                        }
                    }
                });
            }
        });
        showDialog(dialog);
    }

    /**
     * The real-name form, with the page the server sent.
     */
    @Override
    public void onShowTip(RealNameTipPage page, Map<String, Object> env) {
        Activity activity = activity();
        if (activity == null || page == null) {
            return;
        }
        // The close icon only dismisses, and unlike the notice paths it finishes no pending step.
        final RealNameAuthDialog dialog = new RealNameAuthDialog(activity, page);
        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(dialog);
    }

    @Override
    public void onShowNotice(PopupConfig notice, final Map<String, Object> env) {
        Activity activity = activity();
        if (activity == null || notice == null) {
            return;
        }
        MessageDialog dialog = new MessageDialog(activity, new AbsDialog.DialogBuilder()
                .setPositiveButtonRes(ResourceHelper.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming also calls finish, so the heartbeat is scheduled
                                // before the pending step runs.
                                finish();
                                if (anti != null) {
                                    anti.finishPending(env);
                                }
                            }
                        }), notice.content);
        showDialog(dialog);
    }

    /**
     * The banner of an announcement, shown for its final time; its link's clicks act here.
     */
    @Override
    public void onShowResult(Announcement announcement, Map<String, Object> env) {
        final Activity activity = activity();
        // The bubble does not go through showDialog, so it is not kept in current and dismiss or
        // stop do not close it. That is why visible is checked here as well.
        if (activity == null || announcement == null || !visible) {
            return;
        }
        AntiBubbleBuilder.buildAntiBubble(activity, announcement, new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                String url = result.getData();
                // Links tagged customonclick: lose the prefix, and others pass through unchanged.
                // Example: customonclick:abc becomes abc.
                if (url.startsWith(CUSTOM_ON_CLICK)) {
                    url = url.substring(CUSTOM_ON_CLICK.length());
                }
                LinkHandler.handleJump(activity, this, url);
            }
        }).show();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int getState() {
        return state;
    }
}
