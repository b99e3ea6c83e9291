/*
 * Holds SDK settings fixed at build time by OperateConfigBuilder and answers orientation,
 * screen-size and feature questions from them. getOrientation reads the current activity from
 * DeviceManager on each call. isPortrait, isLandscape and isLoginLandscape build on it, while
 * getScreenOrientation returns the stored value. The builder's public setters cover only
 * orientation, notch compatibility and game key; the other fields keep their initDefaults values.
 * getGameKey, getAppKey, getKey and getChannel all return the same game key.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.DeviceManager;

/**
 * SDK configuration.
 */
public class OperateConfig {

    /**
     * The only non-final field, and package-visible, so code in this package can change it after
     * build.
     */
    boolean supportExcess;
    private final Context context;
    private final boolean debugEnabled;
    private final int orientation;
    private final int loginOrientation;
    private final String gameKey;
    private final boolean forCloud;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean smEnable;
    private final boolean checkEnable;
    private final boolean compatNotch;

    public OperateConfig(OperateConfigBuilder builder) {
        context = builder.context;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        loginOrientation = builder.loginOrientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        forCloud = builder.forCloud;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        smEnable = builder.smEnable;
        checkEnable = builder.checkEnable;
        compatNotch = builder.compatNotch;
    }

    /**
     * In cloud mode this returns 1, which equals SCREEN_ORIENTATION_PORTRAIT. Otherwise it returns
     * the current activity's requested orientation, falling back to the configured one when no
     * activity is set.
     */
    public int getOrientation() {
        Activity activity = DeviceManager.getInstance().getActivity();
        if (isForCloud()) {
            return 1;
        } else {
            // An activity requesting any other value, e.g. UNSPECIFIED (-1), makes both isPortrait
            // and isLandscape false.
            return activity == null ? orientation : activity.getRequestedOrientation();
        }
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getPopLogoStyleIndex() {
        // Maps ONE to 0, TWO to 1, THREE to 2 and FOUR to 3, matching the enum order. The builder
        // defaults to ONE, so the field is not null unless set so.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            default:
                return 0;
        }
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean isSMEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public boolean isPortrait() {
        int orientation = getOrientation();
        // Only plain and sensor portrait count; reverse or user portrait do not.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public boolean isLandscape() {
        int orientation = getOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * The orientation the game configured, whatever the current activity requests.
     */
    public int getScreenOrientation() {
        return orientation;
    }

    /**
     * The login pages follow loginOrientation, or the game's orientation while it is unspecified.
     */
    public boolean isLoginLandscape() {
        // The builder starts loginOrientation at -1, which equals SCREEN_ORIENTATION_UNSPECIFIED,
        // so unless it is set otherwise the login pages follow isLandscape.
        if (loginOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return isLandscape();
        }
        return loginOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                loginOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * A large or extra-large screen.
     */
    public boolean isTabletMode() {
        // Masking keeps only the size class. LARGE and XLARGE pass, while NORMAL (2) is below
        // LARGE (3) and fails.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isTablet() {
        return isTabletMode();
    }

    public String getAppKey() {
        return gameKey;
    }

    public String getKey() {
        return gameKey;
    }

    public String getChannel() {
        return gameKey;
    }

    /**
     * The switches below have no builder setter, so they keep their default: off.
     */
    public boolean isSlideAnimation() {
        return false;
    }

    public boolean isNavigationBarReserved() {
        return false;
    }

    public boolean isCompatibleDevice() {
        return false;
    }

    public boolean isOfflineMode() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    /**
     * As a builder for {@link OperateConfig}.
     */
    public static class OperateConfigBuilder {

        Context context;
        boolean debugEnabled;
        int orientation;
        String gameKey;
        boolean forCloud;
        boolean supportExcess;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;
        boolean smEnable;
        boolean checkEnable;
        /**
         * -1 equals SCREEN_ORIENTATION_UNSPECIFIED, which makes isLoginLandscape defer to the
         * game's orientation.
         */
        int loginOrientation = -1;
        boolean compatNotch;

        public OperateConfigBuilder(Context context) {
            // Only the application context is kept, so the config does not hold on to an activity.
            this.context = context.getApplicationContext();

            initDefaults();
        }

        /**
         * gameKey stays null and compatNotch false until their setters run; smEnable and
         * checkEnable start on.
         */
        private void initDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            smEnable = true;
            checkEnable = true;
        }

        /**
         * Set screen orientation.
         * <p>
         * Allow landscape, portrait, sensor landscape or sensor portrait only.
         *
         * @param orientation orientation, default: landscape.
         * @return this instance for chaining.
         */
        public OperateConfigBuilder setOrientation(int orientation) {
            // Values outside the four allowed ones are ignored silently. For example,
            // setOrientation(SCREEN_ORIENTATION_UNSPECIFIED) leaves the previous value, landscape
            // by default.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        private boolean isValidOrientation(int orientation) {
            return (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        /**
         * Produce a {@link OperateConfig} instance.
         *
         * @return a total {@link OperateConfig} instance.
         */
        public OperateConfig build() {
            // The constructor copies every field, so changing the builder afterwards does not
            // alter a built config.
            return new OperateConfig(this);
        }

        public OperateConfigBuilder setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public OperateConfigBuilder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }
    }

    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }


    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }
}
