/*
 * Declares one handler that receives a Context and a JSON object.
 */
package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

/**
 * Json callback.
 */

public interface JsonCallback {

    void handle(Context context, JSONObject code);
}
