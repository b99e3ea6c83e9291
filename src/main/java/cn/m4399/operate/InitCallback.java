package cn.m4399.operate;

/**
 * Receives the result of one {@link OperateCore#init} call.
 */
public interface InitCallback {

    /**
     * @param ok   true when init ended with a logged-in user
     * @param user the user, empty when not logged in
     */
    void onResult(boolean ok, UserInfo user);
}
