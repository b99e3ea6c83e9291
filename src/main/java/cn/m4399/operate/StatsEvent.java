package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import model.Result;

/**
 * One event of the one-key login's statistics: the action, its result, the SDK it concerns and
 * extra parameters. A trace is started with {@link #start()} and sent with {@link #report()} once
 * it succeeds; other events go through {@link Analytics#report(StatsEvent)}.
 */
public class StatsEvent {
    private String action = "";
    private int code;
    private String message = "";
    private final Map<String, String> params = new LinkedHashMap<>();
    private long startedAt;

    public StatsEvent setAction(String action) {
        this.action = action;
        return this;
    }

    public StatsEvent setResult(Result<?> result) {
        this.code = result.getCode();
        this.message = result.getMessage();
        return this;
    }

    public StatsEvent addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * The SDK: its name, version, the SIM operator and the app id. The secret parts are not kept.
     */
    public StatsEvent setSdk(String sdk, String version, String sim, String appId) {
        params.put("sdk", sdk);
        params.put("sdk_version", version);
        params.put("sim", sim);
        return this;
    }

    /**
     * The SDK name of a trace and its app id (not kept).
     */
    public StatsEvent addFilter(String sdk, String appId) {
        params.put("sdk", sdk);
        return this;
    }

    public StatsEvent start() {
        startedAt = System.currentTimeMillis();
        return this;
    }

    public StatsEvent build() {
        return this;
    }

    /**
     * Sends a trace with the time it took.
     */
    public void report() {
        params.put("duration", String.valueOf(System.currentTimeMillis() - startedAt));
        Analytics.report(this);
    }

    public String getAction() {
        return action;
    }

    @NonNull
    @Override
    public String toString() {
        return "StatsEvent{action='" + action + "', code=" + code + ", message='" + message + "', params=" + params + '}';
    }
}
