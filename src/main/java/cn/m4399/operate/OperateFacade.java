package cn.m4399.operate;

import android.app.Activity;

import app.login.LoginSdk;

/**
 * <p>Description: Entry points for login and SDK start.
 * <br>See method for details.
 */
public class OperateFacade {

    /**
     * Start login activity if necessary.
     *
     * @param activity    The activity for starting login activity.
     * @param listener    This callback is supplied in login.
     * @param sdkConfig   The setting of app or game
     * @param loginOption The option for login
     */
    public static void launchWithCallbacks(Activity activity, LoginCallback listener, AccountChooser sdkConfig,
                                           AuthPageConfig loginOption) {
        // Each entry point passes its arguments unchanged to the shared LoginSdk instance.
        LoginSdk.getInstance().login(activity, listener, sdkConfig, loginOption);
    }

    /**
     * Bind the listener to receive the result for current logged-on user.
     *
     * @param listener The listener for the result.
     */
    public static void bindCallback(StatusCallback listener) {
        // The listener goes straight to preLogin.
        LoginSdk.getInstance().preLogin(listener);
    }

    /**
     * Start SDK from app or game.
     *
     * @param appConfig      The basic info for whole sdk.
     * @param loginOptions   The config for login
     * @param success The listener for the result.
     */
    public static void startWithOptions(InitOptions appConfig, AuthConfig loginOptions, StatusCallback success) {
        // appConfig and loginOptions go to initSdk, and success receives its result.
        LoginSdk.getInstance().initSdk(appConfig, loginOptions, success);
    }
}
