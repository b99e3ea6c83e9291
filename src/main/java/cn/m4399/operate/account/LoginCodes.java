/*
 * Static helpers that classify a login result by its code, plus a pass-through to
 * LoginManager.finishLogin. The sets overlap: 100 and 200 count as both succeeded and ok, while ok
 * also accepts 201 and 202.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AccountResult;
import model.Result;

public class LoginCodes {
    public static boolean isLoginExpired(Result<AccountResult> result) {
        int code = result.getCode();
        // Any result that is not ok counts as expired, in addition to codes 401 through 403.
        return !result.isOk()
                || code == 401
                || code == 402
                || code == 403;
    }

    public static void finishLogin() {
        LoginManager.getInstance().finishLogin();
    }

    public static boolean isCaptchaRequired(Result<AccountResult> result) {
        return result.getCode() == 203;
    }

    public static boolean isLoginSucceeded(Result<AccountResult> result) {
        int code = result.getCode();
        return code == 100 || code == 200;
    }

    public static boolean isLoginOk(Result<AccountResult> result) {
        int code = result.getCode();
        return code == 100
                || code == 200
                || code == 201
                || code == 202;
    }

    public static boolean hasBindInfo(Result<AccountResult> result) {
        // Requires non-null data and checks only whether its token is set.
        return result.getData().token != null;
    }
}
