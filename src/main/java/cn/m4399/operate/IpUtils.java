/*
 * Walks every network interface and each of its addresses, keeping the first IPv4 and the first
 * IPv6 address met in enumeration order; once a slot is filled, later addresses of that family are
 * ignored.
 */
package cn.m4399.operate;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own addresses.
 */
public class IpUtils {

    /**
     * @return {ipv4, ipv6}, each "" when the device has none
     */
    public static String[] getIpAddresses(boolean skipLoopback) {
        // An empty string marks a slot still unfilled, which the isEmpty checks below test.
        String[] ips = {"", ""};
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (skipLoopback && address.isLoopbackAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address && ips[0].isEmpty()) {
                        ips[0] = address.getHostAddress();
                    } else if (address instanceof Inet6Address && ips[1].isEmpty()) {
                        ips[1] = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A failure while listing is logged, and the addresses found so far are still
            // returned.
            Logger.error(e);
        }
        return ips;
    }
}
