package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

import dialog.LinkHandler;

/**
 * Opens a place the server names ({@code {"url": ...}}) through the SDK's link handler.
 */
public class Navigator {
    public static class Destination {
        String url;

        public void parse(JSONObject json) {
            url = json.optString("url");
        }
    }

    public static void navigate(Activity activity, Destination destination) {
        if (!TextUtils.isEmpty(destination.url)) {
            LinkHandler.handleJump(activity, null, destination.url);
        }
    }
}
