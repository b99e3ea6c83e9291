package cn.m4399.operate;

/**
 * URL helpers.
 */
public class UrlUtils {

    /**
     * Appends "key=value" to the URL's query: after "?" when it has none yet, else after "&". A
     * fragment ("#...") stays at the end.
     */
    public static String appendParams(String url, String param) {
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        String separator = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + separator + param + fragment;
    }
}
