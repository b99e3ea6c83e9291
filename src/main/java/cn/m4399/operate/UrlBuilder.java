/*
 * Turns a base address into a Uri, adding the query of its IpParams only while ip mode is on; the
 * params can be read, changed or replaced between calls, so each build uses their current state.
 */
package cn.m4399.operate;

import android.net.Uri;

/**
 * Builds a request url from a base and its {@link IpParams}.
 */
public class UrlBuilder {
    private final String base;
    private IpParams params = new IpParams();
    private boolean ipEnabled;

    public UrlBuilder(String base) {
        this.base = base;
    }

    public IpParams getParams() {
        return params;
    }

    public void setParams(IpParams params) {
        this.params = params;
    }

    public void setIpEnabled(boolean ipEnabled) {
        this.ipEnabled = ipEnabled;
    }

    public boolean isIpEnabled() {
        return ipEnabled;
    }

    public Uri build() {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        // Off by default, in which case the result is just the parsed base.
        if (ipEnabled) {
            params.appendTo(builder);
        }
        return builder.build();
    }
}
