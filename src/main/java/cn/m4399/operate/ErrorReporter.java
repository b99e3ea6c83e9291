/*
 * Turns a failure code and message into an error report and writes it to the log.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Reports a failure of the network layer through the SDK's error report.
 */
public class ErrorReporter {

    public static ErrorReporter get(Context context) {
        return new ErrorReporter();
    }

    public void report(String code, String message, RequestConfig state, Object extra) {
        ErrorReportBuilder builder = new ErrorReportBuilder().withAction(code).put("message", message);
        // Only the last error of the request's session is attached; with no state or no errors,
        // the report carries the code and message alone.
        if (state != null && !state.getSession().errors.isEmpty()) {
            builder.withError(state.getSession().errors.get(state.getSession().errors.size() - 1));
        }
        builder.send();
    }
}
