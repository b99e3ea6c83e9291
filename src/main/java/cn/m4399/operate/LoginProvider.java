package cn.m4399.operate;

import android.app.Activity;

import app.login.ClientConfig;

/**
 * A carrier's one-key login service, as app.login.LoginSdk drives it: init with the pre-login,
 * the availability check, the login through its auth page and the choice of one of several
 * accounts.
 */
public interface LoginProvider {

    /**
     * The provider's name, such as CuUnicom.
     */
    String getName();

    /**
     * Starts the carrier SDK with the config and runs a first pre-login.
     */
    void initialize(ClientConfig config, StatusCallback callback);

    /**
     * Whether a one-key login can run now (a valid pre-login); code 0 when it can.
     */
    void checkAvailable(StatusCallback callback);

    PreLoginResult getPreLoginResult();

    void login(Activity activity, ClientConfig config, AuthPageConfig options, LoginCallback callback,
               AccountChooser chooser);

    /**
     * Logs in the chosen one of several accounts on the number.
     */
    void selectAccount(String uid);
}
