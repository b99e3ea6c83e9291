/*
 * A process-wide singleton that owns the config initializer, the device info provider, the user
 * provider, the mailbox and anti-addiction, and mostly forwards calls to them. init first prepares
 * the device info, then loads the remote config. On success outside cloud mode it also starts
 * anti-addiction, resolves the game-center redirect, applies the APK options and builds the login
 * policy, and only then reports success. The current activity is held weakly, so it can still be
 * garbage collected.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.GameCenterDownloader;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.anti.AntiAddictionManager;
import cn.m4399.operate.api.CloudGameCouponViewProvider;

import java.lang.ref.WeakReference;
import java.util.Observer;

import model.RequestParams;
import model.Result;

public class DeviceManager {
    /**
     * Removing the "cn.m4399." prefix from "cn.m4399.operate" leaves "operate".
     */
    public static final String LIB_NAME = "cn.m4399.operate".replace("cn.m4399.", "");

    /**
     * Created eagerly when the class loads, so every component exists before init runs.
     */
    private static final DeviceManager instance = new DeviceManager();
    private final ConfigInitializer configProvider;
    final DeviceInfoProvider deviceProvider;
    private final UserProvider userProvider;
    private final message.Mailbox mailbox;
    private final AntiAddictionManager antiAddiction;
    private CouponDelayManager coupon = null;
    private final CutoutInfo cutoutInfo;

    private Callback<Void> dismissCallback;
    private WeakReference<Activity> activityRef;
    private LoginPolicy loginPolicy;
    private FlowController callbackRef;

    public Callback<Void> publicCallback;                          // 公共回调
    public FlagHolder restricted = new FlagHolder();
    public comment.CommentManager commentManager;
    public CloudGameCouponViewProvider couponView;

    private DeviceManager() {
        configProvider = new ConfigInitializer();
        deviceProvider = new DeviceInfoProvider();
        userProvider = new UserProvider();
        mailbox = new message.Mailbox(userProvider);
        antiAddiction = new AntiAddictionManager();
        coupon = null;
        cutoutInfo = new CutoutInfo();
        commentManager = new comment.CommentManager();
        couponView = new CloudGameCouponViewProvider();
    }

    public void init(Activity activity, Callback<Void> dismissCallback) {
        this.activityRef = new WeakReference<>(activity);
        // This must come before configProvider.start: the load task's constructor reads
        // sdkInfoJson, which needs the game version and canal that init sets.
        deviceProvider.init();

        this.coupon = new CouponDelayManager();
        cutoutInfo.start();

        // Load the remote config.
        configProvider.start(activity, new Callback<RemoteConfig>() {
            @Override
            public void onFinished(Result<RemoteConfig> res) {
                if (!res.isSuccess()) {
                    // Failures reach dismissCallback only after the user closes the retry or quit
                    // dialog.
                    dismissCallback.onFinished(new Result<>(res));
                    return;
                }

                // When isForCloud is true, anti-addiction, redirect resolution and login policy are
                // skipped.
                if (isForCloud()) {
                    dismissCallback.onFinished(Result.SUCCESS);
                    return;
                }

                antiAddiction.start();

                new GameCenterDownloader().resolveRedirect();

                // The settings are read without a null check, so a successful config is expected
                // to carry them.
                final RemoteConfig.Settings detail = res.getData().settings;
                ApkUtils.setOptions(detail.apkOptions);
                // Until this runs, loginPolicy is null and isNotLogin reports true.
                loginPolicy = new LoginPolicy(detail.loginPolicy);

                dismissCallback.onFinished(Result.SUCCESS);
            }
        });
    }

    /**
     * Remembers the given context if it is an activity not yet held.
     *
     * @param context The current context.
     */
    public void updateActivity(Context context) {
        // A new reference is made only for a different activity; other contexts are ignored.
        if (context instanceof Activity
                && (activityRef == null || context != activityRef.get())) {
            activityRef = new WeakReference<>((Activity) context);
        }
    }

    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public Activity getCurrentActivity() {
        return getActivity();
    }

    public static String getSdkVersion() {
        //@formatter:off
        return "3.14.2".replace("-SNAPSHOT", "") + ".565";
        //@formatter:on
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    public Callback<Void> getDismissCallback() {
        return dismissCallback;
    }

    public FlowController getBindPhoneCallback() {
        return callbackRef;
    }

    public boolean isNotLogin() {
        return loginPolicy == null ||
                loginPolicy.isNotLogin();
    }

    public boolean hasAppContext() {
        return ViewInflater.getContext() != null;
    }

    public boolean isUserValid() {
        return userProvider.user != null && userProvider.user.isValid();
    }

    public void clearDevice() {
        deviceProvider.smIdStore.refresh();
    }

    public void clearUser() {
        userProvider.clear();
    }

    public LoginPolicy getAccountInfo() {
        return loginPolicy;
    }

    public String getUdid() {
        return deviceProvider.getDeviceUdid();
    }

    public UserModel getUser() {
        // Never returns null. When no user is set, a new empty UserModel is returned that is not
        // stored, so changes to it are lost.
        return userProvider.user == null ? new UserModel() : userProvider.user;
    }

    public String getCanal() {
        return deviceProvider.getCanal();
    }

    public RequestParams<String, String> getParams(String uid) {
        return deviceProvider.getParamsFor(uid);
    }

    public void setUser(UserModel user) {
        userProvider.setUser(user);
    }

    public void login(String account, String pwd, String checkContent, Callback<OauthModel> ret) {
        userProvider.login(account, pwd, checkContent, ret);
    }

    public void addObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public RemoteConfig getConfig() {
        return configProvider.config;
    }

    public void requestUser(Activity activity, Callback<UserModel> cb) {
        userProvider.requestUser(activity, cb);
    }

    public void saveUser(UserModel user) {
        userProvider.saveUser(user);
    }

    public void refreshUser(Callback<UserModel> callback) {
        userProvider.refreshUser(callback);
    }

    public void removeObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        removeObserver(observer);
    }

    public RequestParams<String, String> getParamsMap() {
        return deviceProvider.getParams();
    }

    public void setUdid(String udid) {
        deviceProvider.setUdid(udid);
    }

    public String getEnvId() {
        return deviceProvider.getEnvId();
    }

    public String getUid() {
        return deviceProvider.getUid();
    }

    public String getSdkUdid() {
        return deviceProvider.getUdid();
    }

    public String getDeviceModel() {
        return deviceProvider.getModel();
    }

    public boolean isForCloud() {
        return OperateCore.getInstance().getConfig().isForCloud();
    }

    public AntiAddictionManager getAntiAddiction() {
        return antiAddiction;
    }

    public message.Mailbox getCouponHolder() {
        return mailbox;
    }

    public CouponDelayManager getCouponDelays() {
        return coupon;
    }

    @Override
    public @NonNull
    String toString() {
        // Includes the uid JSON, so building the string runs the whole device JSON builder.
        return "Device: \n" + getUid() + "\n" + getUser().toString();
    }

    /**
     * A simple on/off flag, on by default.
     */
    public static class FlagHolder {
        private boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
