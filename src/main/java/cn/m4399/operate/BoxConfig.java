/*
 * Holds box display settings read from one JSON object: a download link, logo, card, a set of tip
 * strings, three mini-version strings and two prompt definitions. parse fills the fields, and the
 * nested PromptConfig turns one prompt object into a title, tips and up to two button names. Every
 * read uses org.json's opt accessors, so a missing key gives an empty string instead of an
 * exception.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxConfig {
    public String loginTip;
    public String switchTip;
    String apkDownloadUrl;
    String logo;
    String card;
    String gameForumMsg;
    String giftBagMsg;
    String raidersMsg;
    String websiteMsg;
    String emptyDescription;
    String downMsgAsk;
    String couponTip;
    String quitTitle;
    String qaTip;
    String defaultVersion;
    String welfareVersion;
    String chatVersion;
    PromptConfig downloadInfo;
    PromptConfig upgradeInfo;

    /**
     * A missing tips or mini_versions object leaves those fields untouched, which is null on a
     * fresh instance; a second parse on the same object keeps the earlier values for any group the
     * new JSON lacks.
     */
    void parse(JSONObject json) {
        apkDownloadUrl = json.optString("apk_download_url");
        logo = json.optString("logo");
        card = json.optString("card");
        final JSONObject tips = json.optJSONObject("tips");
        if (tips != null) {
            gameForumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            raidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downMsgAsk = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            qaTip = tips.optString("game_box_qa");
            loginTip = tips.optString("game_box_login");
            switchTip = tips.optString("game_box_switch");
        }
        final JSONObject miniVersions = json.optJSONObject("mini_versions");
        if (miniVersions != null) {
            defaultVersion = miniVersions.optString("default");
            welfareVersion = miniVersions.optString("welfare");
            chatVersion = miniVersions.optString("chat");
        }
        // Both prompts are always built, so downloadInfo and upgradeInfo are never null after
        // parse, though their fields may be.
        downloadInfo = new PromptConfig(json.optJSONObject("download"));
        upgradeInfo = new PromptConfig(json.optJSONObject("upgrade"));
    }

    static class PromptConfig {
        String title;
        String tips;
        String firstButton;
        String secondButton;

        /**
         * A null object leaves every field null. Only the first two entries of buttons are read,
         * by their name key; an array of three buttons fills firstButton and secondButton and
         * ignores the third, and a non-object entry leaves its field null.
         */
        PromptConfig(JSONObject json) {
            if (json != null) {
                title = json.optString("title");
                tips = json.optString("tips");

                JSONArray buttons = json.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject btnJson = buttons.optJSONObject(0);
                    if (btnJson != null) {
                        firstButton = btnJson.optString("name");
                    }
                    btnJson = buttons.optJSONObject(1);
                    if (btnJson != null) {
                        secondButton = btnJson.optString("name");
                    }
                }
            }
        }
    }
}
