package cn.m4399.operate;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where requests go: a relative URL gets the base URL, and a primary host that fails is replaced
 * by its fallback host until that primary answers again (domain recovery). The check URLs always
 * go to their primary host, so they tell when it answers again.
 */
public class RequestCache {

    /**
     * Told each time requests switch from one host to another.
     */
    public interface Listener {
        void onRecover(String prev, String current);
    }

    /**
     * Primary host -> fallback host.
     */
    private final Map<String, String> fallbacks = new ConcurrentHashMap<>();

    /**
     * Primary hosts whose requests go to the fallback now.
     */
    private final Set<String> recovered = ConcurrentHashMap.newKeySet();

    private String[] checkUrls = new String[0];
    private String baseUrl;
    private Listener listener;

    /**
     * @param common   rows of a primary host and its fallback host
     * @param uniquely the check URLs, never sent to a fallback
     * @param baseUrl  prefix of relative URLs, or null
     * @param listener told of each switch, or null
     */
    public void configure(String[][] common, String[] uniquely, String baseUrl, Listener listener) {
        fallbacks.clear();
        recovered.clear();
        if (common != null) {
            for (String[] pair : common) {
                if (pair != null && pair.length >= 2 && pair[0] != null && pair[1] != null) {
                    fallbacks.put(pair[0], pair[1]);
                }
            }
        }
        this.checkUrls = uniquely != null ? uniquely : new String[0];
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    /**
     * Prefixes a relative URL with the base URL, then resolves its host; calling it again on the
     * result gives the same URL.
     */
    public String withBaseUrl(String url) {
        if (url != null && baseUrl != null && !url.contains("://")) {
            url = baseUrl.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
        }
        return resolveUrl(url);
    }

    /**
     * @return the URL with its host replaced by the fallback while the primary is failing
     */
    public String resolveUrl(String url) {
        String host = hostOf(url);
        if (host == null || !recovered.contains(host) || isCheckUrl(url)) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        return url.substring(0, start) + fallbacks.get(host) + url.substring(start + host.length());
    }

    public String resolve(String url) {
        return resolveUrl(url);
    }

    public String getBackupUrl(String url) {
        return resolveUrl(url);
    }

    /**
     * Records the HTTP status a host answered with: a 2xx from a recovered primary (a check URL)
     * switches back to it; no valid status (below 0) or a 5xx switches a primary to its fallback.
     */
    public void record(String url, int status) {
        String host = hostOf(url);
        if (host == null) {
            return;
        }
        if (status >= 200 && status < 300) {
            if (recovered.remove(host)) {
                notifySwitch(fallbacks.get(host), host);
            }
        } else if (status < 0 || status >= 500) {
            fail(host);
        }
    }

    public void report(String url, int status) {
        record(url, status);
    }

    public void reportHttpError(String url, int status) {
        record(url, status);
    }

    /**
     * A load that got no answer at all (a web view error code): the host counts as failing.
     */
    public void reportError(String url, int errorCode) {
        String host = hostOf(url);
        if (host != null) {
            fail(host);
        }
    }

    private void fail(String host) {
        String fallback = fallbacks.get(host);
        if (fallback != null && recovered.add(host)) {
            notifySwitch(host, fallback);
        }
    }

    private void notifySwitch(String prev, String current) {
        Listener l = listener;
        if (l != null) {
            l.onRecover(prev, current);
        }
    }

    private boolean isCheckUrl(String url) {
        for (String checkUrl : checkUrls) {
            if (url.equals(checkUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The host of an absolute URL ("scheme://host[:port]/..."), or null.
     */
    private static String hostOf(String url) {
        int start = url == null ? -1 : url.indexOf("://");
        if (start < 0) {
            return null;
        }
        start += 3;
        int end = start;
        while (end < url.length() && "/?#:".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return end > start ? url.substring(start, end) : null;
    }
}
