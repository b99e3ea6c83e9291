/*
 * Holds a report address and a user id set by the caller, and on report sends both with the app's
 * package name as a GET request whose result is ignored.
 */
package app.flow2;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.network.HttpRequest;

/**
 * Reports a verified purchase to the address the game box handed back.
 */
class PurchaseReporter {
    private String reportUrl;
    private String uid;

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    void report(Context context) {
        // Nothing is sent until an address is set; a null or empty address skips the report.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        // setAppendBaseUrl(false) uses the address as given; a missing uid or context sends an
        // empty value instead.
        HttpRequest.get().url(reportUrl).setAppendBaseUrl(false)
                .addParam("uid", uid == null ? "" : uid)
                .addParam("package_name", context == null ? "" : context.getPackageName())
                .sendIgnoreResult();
    }
}
