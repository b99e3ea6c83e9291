package cn.m4399.operate;

import cn.m4399.operate.account.AccountWebLogin;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Asks the server again whether the current user is still logged in (the oauth request with the
 * user's state), for the account pages that need a logged-in user.
 */
public class OauthRequester {

    public static void requestOauth(Callback<OauthModel> callback) {
        new AccountWebLogin().login(DeviceManager.getInstance().getUser(), callback);
    }
}
