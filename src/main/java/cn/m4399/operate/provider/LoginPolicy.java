package cn.m4399.operate.provider;

/**
 * The remote config's login policy: 0 lets the game run without a login.
 */
class LoginPolicy {
    private final int policy;

    LoginPolicy(int policy) {
        this.policy = policy;
    }

    boolean isNotLogin() {
        return policy == 0;
    }
}
