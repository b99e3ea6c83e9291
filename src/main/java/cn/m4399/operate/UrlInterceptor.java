package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Url predicate interface
 */
public interface UrlInterceptor extends Matcher<String> {

    /**
     * Override the behavior when load candidate url.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url will be handled.
     * @return Return {@code true} if need intercept, otherwise {@code false}
     */
    boolean overrideUrlLoading(WebView view, String url);

    /**
     * Predicate method for handling url.
     *
     * @param url The url will be handled.
     * @return Return {@code true} if need intercept, otherwise {@code false}
     */
    @Override
    boolean matches(String url);
}
