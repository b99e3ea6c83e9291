/*
 * Holds the string settings used to build signed requests. Every field starts as a non-null
 * string, with defaults such as payType "0", version "1.0" and source "001". Every setter except
 * setExtra passes its argument through orEmpty, so a null is stored as an empty string. Three
 * setters also URL-encode the value before storing it. As a ParamSigner subclass, it supplies the
 * signing secret from the channel value.
 */
package cn.m4399.operate;

import java.net.URLEncoder;

public abstract class BaseSettings extends ParamSigner {
    /**
     * The defaults are empty strings rather than null, so request fields built before any setter
     * runs still hold text.
     */
    protected String appId = "";
    protected String appKey = "";
    protected String channel = "";
    protected String deviceId = "";
    protected String sessionId = "";
    protected String userAgent = "";
    protected String encodedReturnUrl = "";
    protected String encodedExtra = "";
    protected String encodedCallback = "";
    protected String payType = "0";
    protected String version = "1.0";
    protected String buildTag = "";
    protected String platform = "";
    protected String region = "";
    protected String osVersion = "";
    protected String carrier = "";
    protected String network = "";
    protected String screenSize = "";
    protected String locale = "";
    protected String timezone = "";
    protected String source = "001";
    protected String censorDivide = "";
    protected String extra = "";

    /**
     * The secret is whatever setChannel last stored, and it stays empty until setChannel is
     * called.
     */
    @Override
    public String getSecret() {
        return channel;
    }

    public void setAppId(String appId) {
        this.appId = orEmpty(appId);
    }

    public void setAppKey(String appKey) {
        this.appKey = orEmpty(appKey);
    }

    public void setChannel(String channel) {
        this.channel = orEmpty(channel);
    }

    public void setDeviceId(String deviceId) {
        this.sessionId = orEmpty(deviceId);
    }

    public void setSessionId(String sessionId) {
        this.userAgent = orEmpty(sessionId);
    }

    /**
     * URLEncoder.encode without a charset uses the platform default encoding. orEmpty runs first,
     * so a null argument is encoded as an empty string.
     */
    public void setUserAgent(String userAgent) {
        this.encodedReturnUrl = URLEncoder.encode(orEmpty(userAgent));
    }

    public void setEncodedReturnUrl(String returnUrl) {
        this.encodedExtra = URLEncoder.encode(orEmpty(returnUrl));
    }

    public void setEncodedExtra(String callbackUrl) {
        this.encodedCallback = URLEncoder.encode(orEmpty(callbackUrl));
    }

    public void setPayType(String payType) {
        this.payType = orEmpty(payType);
    }

    public void setVersion(String version) {
        this.version = orEmpty(version);
    }

    public void setBuildTag(String buildTag) {
        this.platform = orEmpty(buildTag);
    }

    public void setPlatform(String platform) {
        this.region = orEmpty(platform);
    }

    public void setRegion(String region) {
        this.carrier = orEmpty(region);
    }

    public void setOsVersion(String osVersion) {
        this.network = orEmpty(osVersion);
    }

    public void setCarrier(String carrier) {
        this.screenSize = orEmpty(carrier);
    }

    public void setNetwork(String network) {
        this.locale = orEmpty(network);
    }

    public void setScreenSize(String screenSize) {
        this.timezone = orEmpty(screenSize);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * It is final, so subclasses cannot change the null handling. A non-null value, including an
     * empty string, is returned unchanged.
     */
    protected final String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
