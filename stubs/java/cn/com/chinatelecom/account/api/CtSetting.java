package cn.com.chinatelecom.account.api;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served): the time-outs
 * of a pre-login, in milliseconds.
 */
public class CtSetting {
    public final int connectTimeout;
    public final int readTimeout;
    public final int totalTimeout;

    public CtSetting(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
