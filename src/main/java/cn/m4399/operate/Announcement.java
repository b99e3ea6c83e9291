/*
 * Fills an announcement's public fields from a JSON object through parseJson, which the caller
 * runs after construction; the nested link and button objects are handed to their own parse
 * methods.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcement {

    public String content; // 内容文字
    public ForumInfo link;
    public String finalText;
    /**
     * -1 means no end time was given; it stays -1 when the "final" object is absent or has no
     * "time" key.
     */
    public long finalTime = -1;
    public String id; // 公告id
    public ButtonInfo buttons;

    void parseJson(JSONObject data) {
        // announcement
        content = data.optString("content");
        id = data.optString("id");
        JSONObject linkJson = data.optJSONObject("link");

        link = new ForumInfo();
        link.parse(linkJson);

        // final
        JSONObject finalJson = data.optJSONObject("final");
        if (finalJson != null) {
            finalTime = finalJson.optLong("time", -1);
            finalText = finalJson.optString("text", "");
        }

        // buttons
        buttons = new ButtonInfo();
        JSONArray array = data.optJSONArray("buttons");
        if (array != null) {
            // Only the first entry of the buttons array is parsed; when the array is missing,
            // buttons stays a fresh, unparsed ButtonInfo.
            JSONObject actionButtonsJson = array.optJSONObject(0);
            buttons.parse(actionButtonsJson);
        }
    }
}
