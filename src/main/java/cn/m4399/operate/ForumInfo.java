/*
 * Holds forum fields read from a JSON object by parse, which leaves them untouched when given
 * null.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ForumInfo {
    public String name;
    public String url;
    public int forumId;
    public int tid;

    public void parse(JSONObject json) {
        if (json == null) return;
        // optString returns an empty string for a missing url, and optInt returns 0 for a missing
        // forums_id, matching the explicit defaults used for name and tid.
        url = json.optString("url");
        name = json.optString("name", "");
        forumId = json.optInt("forums_id");
        tid = json.optInt("tid", 0);
    }
}
