package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The external trace a game box jump carries (the game's key and the places it comes from) as a
 * value of a click report.
 */
final class ExternalTrace {

    private ExternalTrace() {
    }

    /**
     * @return the trace text, or JSON null when there is none, so the report keeps the key
     */
    static Object parse(String trace) {
        return TextUtils.isEmpty(trace) ? JSONObject.NULL : trace;
    }
}
