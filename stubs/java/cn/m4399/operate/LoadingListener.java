package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-key login SDK's loading hook (a sign-in service, not served):
 * the auth page asks the app to show and hide its loading view.
 */
public interface LoadingListener {
    void onShow(Context context, JSONObject data);

    void onHide(Context context, JSONObject data);
}
