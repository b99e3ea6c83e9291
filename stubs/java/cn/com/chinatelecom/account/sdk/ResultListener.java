package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served): receives a
 * result as JSON text.
 */
public interface ResultListener {
    void onResult(String result);
}
