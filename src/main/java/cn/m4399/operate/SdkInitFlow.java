/*
 * Drives SDK startup. initSdk guards against repeat calls through initState, then doInit performs
 * the startup steps in order. It configures the view layer once and loads the native library. It
 * then requests the device configuration from the server. On success it runs the upgrade check,
 * the optional privacy dialog and the agreement, then requests the user. The outcome is reported
 * through finishInit, which sets initState to 2 and passes the result to the OperateCore result
 * handler; later finishInit calls are ignored. Cloud builds finish as failed right after the
 * configuration succeeds. On configuration failure, cloud builds reset initState instead of
 * closing the activity.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import app.flow2.FlowController;
import app.login.LoginSdk;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.AgreementProtocol;
import cn.m4399.operate.account.LoginInterceptPopup;
import cn.m4399.operate.main.upgrade.UpgradeFlow;
import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import model.Result;

public class SdkInitFlow {
    /**
     * Set only by setupSdk, so the view layer is installed once for the lifetime of this class
     * even if init is retried. Unlike initState, it is never reset.
     */
    private static boolean isInited = false;
    /**
     * These are pairs of a primary host and an alternate host, passed to DomainRecovery together
     * with CHECK_URLS.
     */
    private static final String[][] DOMAIN_MAPPINGS = new String[][]{
            {"api.acme.example", "ext-sdk.acme-backup.example"},
            {"apps.acme.example", "ext-fcm.acme-backup.example"},
            {"stats.acme.example", "ext-stats.acme-backup.example"},
            {"login.acme.example", "ext-login.acme.example"}};
    private static final String[] CHECK_URLS = new String[]{"https://api.acme.example/resource/openapiv2/check.html"};

    static {
        // This runs when the class is first used, before any setup call, so ViewInflater has the
        // library name and build type early.
        ViewInflater.setup(DeviceManager.LIB_NAME, "release");
    }

    /**
     * initSdk sets this to 1 and finishInit sets it to 2. Only the cloud failure path in doInit
     * resets it to 0.
     */
    protected static int initState = 0; // 0: no-init, 1: initialing 2: initialized

    /**
     * Starts from a fixed base string and appends tags read from preferences. Each preference
     * defaults to 0, which adds nothing, and unknown values are ignored like 0. For example, env
     * 1, branch 2 and fcmEnv 3 give "Acmeandroid AcmeOperateSDK Environment:Test-y
     * Environment:fcm_lct".
     */
    private static UserAgent buildUserAgent() {
        int env = PrefsUtil.getInt("server_environment_key", 0);
        int branch = PrefsUtil.getInt("server_branch_key", 0);
        int fcmEnv = PrefsUtil.getInt("fcm_environment_key", 0);

        String userAgent = "Acmeandroid AcmeOperateSDK";

        switch (env) {
            case 1:
                userAgent += " Environment:Test";
                break;
            case 2:
                userAgent += " Environment:Lct";
                break;
            case 3:
                userAgent += " Environment:Gray";
                break;
            case 0:
            default:
                break;
        }
        switch (branch) {
            case 1:
                userAgent += "-x";
                break;
            case 2:
                userAgent += "-y";
                break;
            case 0:
            default:
                break;
        }
        switch (fcmEnv) {
            case 0:
                break;
            case 1:
                userAgent += " Environment:fcm_test";
                break;
            case 2:
                userAgent += " Environment:fcm_beiyong";
                break;
            case 3:
                userAgent += " Environment:fcm_lct";
                break;
            default:
                break;
        }

        return new UserAgent(userAgent);

    }

    public static void setupSdk(final Activity activity, OperateConfig config) {
        // The method returns before reading config, so a second call with a different config keeps
        // the first settings.
        if (isInited) {
            return;
        }

        Logger.debugLong(config);

        // The application context is used so the inflater does not hold on to this activity.
        ViewInflater.Builder builder = new ViewInflater.Builder(activity.getApplicationContext());
        builder.setGameKey(config.getGameKey())
                .setLibName(DeviceManager.LIB_NAME)
                .setTitle(ResourceUtils.getString(ResourceUtils.getResId("m4399_ope_init_prompt_sdk_name")))
                .setVersion(DeviceManager.getSdkVersion())
                .setBuildType("release")
                .setModule("operate")
                .setUserAgent(buildUserAgent())
                .setHeaders(LoginSdk.getInstance().getHeaderRequest())
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setEnterAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_in_right"))
                .setExitAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_out_left"))
                .setPopEnterAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_in_left"))
                .setPopExitAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_out_right"))
                .setAnimStyle(ResourceUtils.getStyleId("m4399.Anim.Slide"))
                .setCompatNotch(config.isCompatNotch())
                .setDebug(config.isDebugEnabled())
                .setDomainRecovery(DOMAIN_MAPPINGS, CHECK_URLS, new DomainRecovery.Listener() {
                    // Each host switch is reported as a net.domain_recovery event that carries
                    // both the previous and the current host.
                    @Override
                    public void onRecover(String prev, String current) {
                        new ErrorReportBuilder()
                                .withAction("net.domain_recovery")
                                .put("prev", prev)
                                .put("current", current)
                                .send();
                    }
                });
        ViewInflater.install(builder);
        // The receiver is registered against the activity passed to the first setupSdk call.
        DownloadTaskListener.registerCompletionReceiver(activity);
        // The provider reads the user from DeviceManager on every call, so it reflects the current
        // user rather than the user present at setup time.
        ViewInflater.setAccountProvider(new ViewInflater.AccountProvider() {
            @Override
            public String getState() {
                return DeviceManager.getInstance().getUser().state;
            }

            @Override
            public String getUid() {
                return DeviceManager.getInstance().getUser().uid;
            }

            @Override
            public String name() {
                return DeviceManager.getInstance().getUser().name;
            }
        });
        // The flag is set last, so an exception in any step above leaves setup open to be retried
        // by the next call.
        isInited = true;
    }

    @SuppressLint("PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi")
    private static void disableHiddenApiWarning() {
        try {
            // This acts only when Device.sdkInt is above 27. Every Throwable is swallowed, so init
            // continues unchanged if any reflective step fails.
            if (Device.sdkInt > 27) {
                Class.forName("android.content.pm.PackageParser$Package")
                        .getDeclaredConstructor(String.class).setAccessible(true);

                // Mark the hidden API warning as already shown.
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                Method method = clazz.getDeclaredMethod("currentActivityThread");
                method.setAccessible(true);
                Object object = method.invoke(null);
                Field field = clazz.getDeclaredField("mHiddenApiWarningShown");
                field.setAccessible(true);
                field.setBoolean(object, true);
            }
        } catch (Throwable ignore) {
        }
    }

    public static void initSdk(final Activity activity, OperateConfig config) {
        // A call made while init is running is dropped without any result being reported to the
        // caller.
        if (initState == 1) {
            Logger.debugLong(DeviceManager.LIB_NAME + " is initializing, refuse this time!!!");
            return;
        }
        // A repeat call with the same game key does not run init again. It moves DeviceManager to
        // the new activity and reports the current user at once. A different game key falls
        // through to a full init.
        if (initState == 2) {
            String lastInitGameKey = DeviceManager.getInstance().getConfig().gameKey;

            Logger.debugLongFormatted(DeviceManager.LIB_NAME + " %s had initialized, while current is %s", lastInitGameKey, config.getGameKey());
            if (lastInitGameKey.equals(config.getGameKey())) {
                DeviceManager.getInstance().updateActivity(activity);

                UserModel userModel = DeviceManager.getInstance().getUser();
                notifyInitResult(userModel.isValid(), userModel.toUser());
                return;
            }
        }
        // State is set before doInit, so a call arriving during the asynchronous steps is refused
        // above.
        initState = 1;

        doInit(activity, config);
    }

    /**
     * An invalid user finishes init as failed and shows the intercept popup. A kept valid user logs
     * in again, and that login finishes init.
     */
    private static void loginAfterInit(final Activity activity) {
        DeviceManager.getInstance().requestUser(activity, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> resp) {
                // An invalid user ends init even when the code is not SUCCESS. A valid user with
                // any other code does nothing here.
                if (!resp.getData().isValid()) {
                    SdkInitFlow.finishInit(false, new UserInfo());
                    LoginInterceptPopup.showInterceptPopup(activity);
                } else if (resp.getCode() == Result.SUCCESS.getCode()) {
                    // The kept user logs in again without the page (the server must still accept
                    // it); that login's answer comes back here with its own code.
                    AccountFlow.checkLogin(activity, resp.getData(), 0, this);
                }
            }
        });
    }

    private static void doInit(final Activity activity, final OperateConfig config) {
        // On a retry setupSdk returns at once, so a repeated doInit reuses the first
        // configuration.
        setupSdk(activity, config);

        if (config.isCheckEnable()) {
            SdkChecker checker = new SdkChecker();
            checker.check(activity, config.isDebugEnabled(), config.isForCloud());
        } else {
            Logger.debugLong("Acme OPERATE WARNING: sdk checker disabled, check developer guide carefully...");
        }

        disableHiddenApiWarning();

        // A native library that cannot be loaded ends init as failed before any server request is
        // made.
        boolean loaded = loadNativeLibrary();
        if (!loaded) {
            SdkInitFlow.finishInit(false, new UserInfo());
            return;
        }

        // Pay setup runs only after the native library has loaded.
        PayApi.loadPayApi();

        // Request server.
        final DeviceManager deviceManager = DeviceManager.getInstance();
        // The callback decides the rest of the flow. On success it goes to the upgrade check, or
        // finishes at once for cloud builds. On failure it either resets state for cloud builds or
        // closes the game's activity.
        deviceManager.init(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> resp) {
                if (resp.isSuccess()) {
                    // 云游戏流程支持
                    if (config.isForCloud()) {
                        // Cloud builds stop here: finishInit receives false and an empty user, and
                        // the upgrade, privacy, agreement and login steps are skipped.
                        SdkInitFlow.finishInit(false, new UserInfo());
                    } else {
                        checkUpgrade(activity, DeviceManager.getInstance().getConfig());
                    }
                } else {
                    if (config.isForCloud()) {
                        UiHelper.showToast(ResourceUtils.getResId("m4399_ope_pay_cloud_error_init"));
                        // Resetting to 0 instead of calling finishInit lets a later initSdk run
                        // again. The result is passed straight to the handler.
                        initState = 0;
                        // 云游戏支持，SDK 初始化失败后，通知前端，而不是关闭游戏。
                        notifyInitResult(false, new UserInfo());
                    } else {
                        UiHelper.showToast(ResourceUtils.getResId("m4399_ope_init_config_error"));
                        // Well, no way to go. Exit the game.
                        ApkUtils.finishActivity(deviceManager.getActivity());
                        SdkInitFlow.finishInit(false, new UserInfo());
                    }
                }
            }
        });
    }

    /**
     * 判断是否需要展示隐私弹窗
     */
    static void showPrivacyOrAgreement(final Activity activity, final RemoteConfig deviceConfig) {
        // 展示自有隐私协议
        // 隐私弹窗优先展示，用户选择后进入协议流程，二者串行
        if (deviceConfig.privacy.enabled && deviceConfig.privacy.required) {
            RemoteConfig.PrivacyConfig config = deviceConfig.privacy;
            final PrivacyDialog dialog = new PrivacyDialog(activity, config.title, config.content, config.buttonText);
            // The agreement step starts only after the privacy dialog is dismissed, however it
            // closes, so the two never show together.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showAgreement(activity);
                }
            });
            dialog.show();
        } else {
            // When privacy is not both enabled and required, the agreement is shown directly.
            showAgreement(activity);
        }
    }

    public static void finishInit(boolean success, UserInfo user) {
        // Guards against reporting twice. Once initState is 2, later calls from any path are
        // ignored, including the login callback.
        if (isInitialized()) {
            return;
        }
        initState = 2;
        notifyInitResult(success, user);
    }

    private static void checkUpgrade(final Activity activity, final RemoteConfig deviceConfig) {
        // With upgrade checking off, the flow goes straight to privacy and agreement. Otherwise
        // UpgradeCheckCallback continues it.
        if (deviceConfig.upgrade.enabled) {
            UpgradeFlow.checkUpdate(new UpgradeCheckCallback(activity, deviceConfig));
        } else {
            showPrivacyOrAgreement(activity, deviceConfig);
        }
    }

    /**
     * Throwable is caught so that an UnsatisfiedLinkError, which is an Error rather than an
     * Exception, becomes a false result.
     */
    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void notifyInitResult(boolean success, UserInfo user) {
        // Every init outcome reaches the game through this single handler call.
        OperateCore.getInstance().getResultHandler().onInit(success, user);
    }

    public static boolean isInitialized() {
        return initState == 2;
    }

    /**
     * 阅读并同意协议
     */
    private static void showAgreement(final Activity activity) {
        AgreementProtocol.checkProtocol(
                activity,
                new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> resp) {
                        // resp is ignored. Login, InitLoader and the pay reset run whatever the
                        // agreement result; in pad mode login waits for the pad purchase check.
                        FlowController.start(activity, new CompletionCallback<Void>() {
                            @Override
                            public void onComplete(Result<Void> response) {
                                loginAfterInit(activity);
                            }
                        });

                        DeviceManager deviceManager = DeviceManager.getInstance();

                        // InitLoader starts alongside the controller flow rather than waiting for
                        // it.
                        new InitLoader().load();

                        // The pay status is reset only when the server config enables pay.
                        if (deviceManager.getConfig().pay.enabled) {
                            PayStatusManager.getInstance().reset();
                        }
                    }
                }
        );
    }
}
