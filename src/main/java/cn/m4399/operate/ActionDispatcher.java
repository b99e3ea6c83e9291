package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.extension.index.DialogWindowHelper;

import dialog.LinkHandler;

import org.json.JSONObject;

/**
 * Runs an action a page asks for: {"action": name, "value": argument}. "close" closes the user
 * center and its side window; any other action opens its value as a link, as links in dialogs do.
 */
public class ActionDispatcher {

    public static void perform(final Activity activity, final Action action) {
        // Pages call in on the web view's own thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("close".equals(action.name)) {
                    DialogWindowHelper.sendCloseBroadcasts(activity);
                } else if (action.value != null && !action.value.isEmpty()) {
                    LinkHandler.handleJump(activity, null, action.value);
                }
            }
        });
    }

    public static class Action {
        public String name = "";
        public String value = "";

        public void parse(JSONObject json) {
            name = json.optString("action");
            value = json.optString("value");
        }
    }
}
