package cn.m4399.operate;

/**
 * Told when a web page fails to load.
 */
public interface WebErrorListener {

    /**
     * @param url     the page that failed
     * @param message why it failed, ready to show
     */
    void onError(String url, String message);
}
