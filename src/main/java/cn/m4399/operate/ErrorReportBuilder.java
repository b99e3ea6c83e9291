/*
 * Collects the facts of a failure into one JSON object through chained calls, each setter storing
 * its value under a fixed key by way of put; send writes the whole object to the SDK's log as one
 * line. Setting a key twice keeps the last value.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an error report from the facts of a failure and records it in the SDK's log (no server
 * endpoint takes these reports).
 */
public class ErrorReportBuilder {

    private final JSONObject report = new JSONObject();

    public ErrorReportBuilder put(String key, Object value) {
        try {
            // A null value is stored as JSON null so the key still shows in the report, since
            // JSONObject.put with null would remove the key.
            report.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // put throws only for a value JSON cannot hold, such as a non-finite number; that fact
            // is then left out and the chain goes on.
            Logger.error(e);
        }
        return this;
    }

    public ErrorReportBuilder withAction(String action) {
        return put("action", action);
    }

    public ErrorReportBuilder withStatusCode(int statusCode) {
        return put("status_code", statusCode);
    }

    public ErrorReportBuilder withErrorResponse(String response) {
        return put("error_response", response);
    }

    public ErrorReportBuilder withUrl(String url) {
        return put("url", url);
    }

    public ErrorReportBuilder withUa(String ua) {
        return put("ua", ua);
    }

    public ErrorReportBuilder withEntry(String entry) {
        return put("entry", entry);
    }

    public ErrorReportBuilder withError(Throwable error) {
        // Stored as text: the full stack trace, its causes included.
        return put("error", Log.getStackTraceString(error));
    }

    public ErrorReportBuilder withActivity(Activity activity) {
        return put("activity", activity == null ? null : activity.getClass().getName());
    }

    public ErrorReportBuilder withParams(Map<String, String> params) {
        // The map's entries become a nested JSON object, so the params keep their own keys in the
        // report.
        return put("params", params == null ? null : new JSONObject(params));
    }

    /**
     * The intent's action, data and extras.
     */
    public ErrorReportBuilder withIntent(Intent intent) {
        if (intent == null) {
            return put("intent", null);
        }
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    // Each extra is turned into text, so any bundle value type fits; a null extra
                    // becomes "null".
                    extras.put(key, String.valueOf(bundle.get(key)));
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
        }
        JSONObject json = new JSONObject();
        try {
            // The extras object goes in even when it is empty, so the intent's shape stays the
            // same.
            json.put("action", intent.getAction()).put("data", intent.getDataString()).put("extras", extras);
        } catch (JSONException e) {
            Logger.error(e);
        }
        return put("intent", json);
    }

    /**
     * Records the report.
     */
    public void send() {
        Logger.errorAlways("error report: %s", report.toString());
    }
}
