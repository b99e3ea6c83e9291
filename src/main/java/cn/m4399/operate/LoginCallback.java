package cn.m4399.operate;

/**
 * Callback of login result.
 */
public interface LoginCallback {

    /**
     * @param code    Status code.
     * @param message Information about this login.
     * @param session Current login information.
     */
    void onLoginResult(long code, String message, QuickLoginResult session);
}
