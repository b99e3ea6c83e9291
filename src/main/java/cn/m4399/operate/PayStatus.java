package cn.m4399.operate;

/**
 * The outcome of a payment as handed to the game's PayCallback: code 0 is paid, 1 cancelled,
 * 9 failed with no recorded status; other codes are failures.
 */
public class PayStatus {
    public static final int SUCCESS = 0;
    public final int code;
    public String message = "";

    public PayStatus(int code) {
        this.code = code;
    }

    public PayStatus withMessage(int resId) {
        this.message = ResourceHelper.getString(resId);
        return this;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    @Override
    public String toString() {
        return "PayStatus{" + code + ", " + message + "}";
    }
}
