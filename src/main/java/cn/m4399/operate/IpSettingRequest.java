/*
 * Adds IPv4, IPv6 and a signature to the request parameters once, driven by flags in a
 * ConfigStore, then rebuilds the request url from the builder.
 */
package cn.m4399.operate;

public class IpSettingRequest extends HttpTask {
    private final UrlBuilder config;
    /**
     * After the first fillRequest, later calls return at once, so the url is built only once.
     */
    private boolean initialized = false;

    IpSettingRequest(String url, UrlBuilder builder, String method, String msg) {
        super(url, builder, method, msg);
        config = builder;
    }

    public void fillRequest(ConfigStore task) {
        if (initialized) {
            return;
        }
        IpParams netConfig = config.getParams();
        // The address lookup runs at most once and is shared: element 0 fills IPv4 and element 1
        // fills IPv6.
        String[] ips = null;
        if (!task.getBoolean("isCloseIpv4", false)) {
            ips = IpUtils.getIpAddresses(true);
            netConfig.setIpv4(ips[0]);
        }
        if (!task.getBoolean("isCloseIpv6", false)) {
            if (ips == null) {
                ips = IpUtils.getIpAddresses(true);
            }
            netConfig.setIpv6(ips[1]);
        }
        // Signed with the store's "appkey" after the IP fields are set, then the url is rebuilt
        // with IP enabled.
        netConfig.setSign(netConfig.sign(task.getString("appkey")));
        config.setParams(netConfig);
        config.setIpEnabled(true);
        url = config.build().toString();
        initialized = true;
    }
}
