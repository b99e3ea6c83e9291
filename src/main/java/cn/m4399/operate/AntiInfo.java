/*
 * Holds the texts, links, buttons and countdown settings of one server window, filled by parse
 * from a JSON object. The nested ForumInfo, ButtonInfo, Account and Review objects are created
 * with the holder, so readers never meet null for them. The negative and positive button texts are
 * read by position from the parsed button list.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A window the anti-addiction server asks for: the online-time limit dialog and the real-name
 * notice read their texts, links and countdown from it.
 */
public class AntiInfo {
    public String title = "";
    public String content = "";
    public ForumInfo detail = new ForumInfo();
    public String[] buttons = new String[0];

    /**
     * Countdown limits, in seconds.
     */
    public long beforeStartSec;
    /**
     * Compared with the countdown; like beforeStartSec it is 0 when the server omits it.
     */
    public long thresholdSec;
    public String beforeStartFormat = "";
    public String countdownFormat = "";
    public String beforeThresholdText = "";
    public String afterThresholdText = "";
    public String remainingFormat = "";
    /**
     * Used as the window's background dim; it stays at 0.6 unless the server sends "transparency".
     */
    public float dimAmount = 0.6f;
    /**
     * Set by the manager when the window comes from the login check.
     */
    public boolean atLogin;

    public ButtonInfo close = new ButtonInfo();
    public Account account = new Account();
    public String warnTip = "";
    public int warnIcon;
    public String tip = "";
    public ForumInfo foreign = new ForumInfo();
    public ForumInfo link = new ForumInfo();
    public Review review = new Review();
    public ForumInfo destroy = new ForumInfo();

    /**
     * Overwrites the fields from the object. Missing strings and numbers become empty or 0, but
     * buttons, dimAmount, close, account and review keep their earlier values when their key is
     * absent.
     */
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        detail.parse(orEmpty(json.optJSONObject("detail")));
        JSONArray array = json.optJSONArray("buttons");
        // Each button may be a plain string or an object with "text"; for example ["Later",
        // {"text":"OK"}] gives {"Later", "OK"}.
        if (array != null) {
            buttons = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject button = array.optJSONObject(i);
                // optJSONObject is null for a non-object element, and the element's string form is
                // then used.
                buttons[i] = button == null ? array.optString(i) : button.optString("text");
            }
        }
        beforeStartSec = json.optLong("before_start");
        thresholdSec = json.optLong("threshold");
        beforeStartFormat = json.optString("before_start_format");
        countdownFormat = json.optString("countdown_format");
        beforeThresholdText = json.optString("before_threshold_text");
        afterThresholdText = json.optString("after_threshold_text");
        remainingFormat = json.optString("remaining_format");
        // Passing the current value as the fallback keeps 0.6 when the key is missing.
        dimAmount = (float) json.optDouble("transparency", dimAmount);

        // ButtonInfo.parse ignores a null object, so no orEmpty is needed here.
        close.parse(json.optJSONObject("close"));
        JSONObject o = json.optJSONObject("account");
        if (o != null) {
            // Only the exact value 1 makes the account visible; any other value or a missing key
            // hides it.
            account.visible = o.optInt("visible") == 1;
            account.name = o.optString("name");
        }
        warnTip = json.optString("warn_tip");
        warnIcon = json.optInt("warn_icon");
        tip = json.optString("tip");
        // orEmpty hands each ForumInfo a non-null object even when the key is absent.
        foreign.parse(orEmpty(json.optJSONObject("foreign")));
        link.parse(orEmpty(json.optJSONObject("link")));
        if ((o = json.optJSONObject("review")) != null) {
            review.name = o.optString("name");
            review.detailUrl = o.optString("detail_url");
        }
        destroy.parse(orEmpty(json.optJSONObject("destroy")));
    }

    /**
     * The first button, shown on the left.
     */
    public String negativeText() {
        // Empty when the server sent no buttons.
        return buttons.length > 0 ? buttons[0] : "";
    }

    /**
     * The second button, shown on the right.
     */
    public String positiveText() {
        // Empty unless at least two buttons were sent.
        return buttons.length > 1 ? buttons[1] : "";
    }

    private static JSONObject orEmpty(JSONObject json) {
        return json == null ? new JSONObject() : json;
    }

    /**
     * Keeps its defaults, hidden with an empty name, when the answer has no "account".
     */
    public static class Account {
        public boolean visible;
        public String name = "";
    }

    public static class Review {
        public String name = "";
        public String detailUrl = "";
    }
}
