package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.DeviceManager;

/**
 * The operate center: the singleton the game's calls reach. It keeps the game's config and hands
 * the SDK's results (init, login, logout) on to the game.
 */
public class OperateCore {
    private static final OperateCore instance = new OperateCore();

    private final Platform platform = new Platform();
    private final Session session = new Session();
    private OperateConfig config;

    private OperateCore() {
    }

    public static OperateCore getInstance() {
        return instance;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /**
     * Null until the game has given its config.
     */
    public OperateConfig getConfig() {
        return config;
    }

    public OperateConfig getOptions() {
        return config;
    }

    public OperateConfig getSdkConfig() {
        return config;
    }

    public OperateConfig getSettings() {
        return config;
    }

    public OperateConfig getGame() {
        return config;
    }

    /**
     * Starts init with the config set before; the callback hears this init's result.
     */
    public void init(Activity activity, InitCallback callback) {
        platform.initCallback = callback;
        SdkInitFlow.initSdk(activity, config);
    }

    /**
     * Sets the game's listener, which hears every result the SDK reports.
     */
    public void setGlobalListener(OnInitGlobalListener listener) {
        platform.listener = listener;
    }

    public Platform getResultHandler() {
        return platform;
    }

    public Platform getPlatform() {
        return platform;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Ends the game: its activity is closed.
     */
    public void shutdown() {
        ApkUtils.finishActivity(DeviceManager.getInstance().getActivity());
    }

    /**
     * Hands the SDK's results on to the game's callback and listener.
     */
    public static class Platform {
        InitCallback initCallback;
        OnInitGlobalListener listener;

        public void onInit(boolean success, UserInfo user) {
            Logger.debugLongFormatted("operate center init finished: %s, %s", success, user);
            if (initCallback != null) {
                initCallback.onResult(success, user);
            }
            if (listener != null) {
                listener.onInitFinished(success, user);
            }
        }

        public void onLogin(boolean isSwitch, UserInfo user) {
            if (listener != null) {
                listener.onLoginFinished(isSwitch, user);
            }
        }

        public void notifyLogout(boolean isSwitch) {
            if (listener != null) {
                listener.onUserAccountLogout(isSwitch);
            }
        }
    }

    /**
     * The state the SDK's pages restore when a page that changed it closes.
     */
    public static class Session {
        private int state;

        public int getState() {
            return state;
        }
    }

    /**
     * The game's listener for the SDK's results.
     */
    public interface OnInitGlobalListener {

        /**
         * @param isLogin true when init ended with a logged-in user
         * @param user    the user, empty when not logged in
         */
        void onInitFinished(boolean isLogin, UserInfo user);

        /**
         * A login after init, or a switch to another account.
         */
        void onLoginFinished(boolean isSwitch, UserInfo user);

        /**
         * The user logged out, or is being switched.
         */
        void onUserAccountLogout(boolean isSwitch);
    }

    /**
     * Receives the outcome of a payment.
     */
    public interface PayCallback {
        void onFinished(boolean success, int code, String message);
    }
}
