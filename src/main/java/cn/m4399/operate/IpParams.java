package cn.m4399.operate;

import android.net.Uri;

/**
 * The device's addresses sent with a request, and their signature.
 */
public class IpParams {
    private String ipv4 = "";
    private String ipv6 = "";
    private String sign = "";

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4 == null ? "" : ipv4;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6 == null ? "" : ipv6;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * The md5 of both addresses and the app key.
     */
    public String sign(String appKey) {
        return Md5Util.md5OfString(ipv4 + ipv6 + (appKey == null ? "" : appKey));
    }

    void appendTo(Uri.Builder builder) {
        builder.appendQueryParameter("ipv4", ipv4)
                .appendQueryParameter("ipv6", ipv6)
                .appendQueryParameter("sign", sign);
    }
}
