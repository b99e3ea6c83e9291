package cn.m4399.operate.provider;

import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

/**
 * The game's remote config, loaded at init from the config step (conf) and completed with the
 * switches of the switch step (func-switch). Each section is a JSON object of its own name;
 * switches turn a section's "enabled" on (1) or off (0).
 */
public class RemoteConfig implements ResponseParser {
    public String gameKey = "";
    public final Team team = new Team();
    public final PrivacyConfig privacy = new PrivacyConfig();
    public final Toggle upgrade = new Toggle();
    public final Toggle pay = new Toggle();
    public final Settings settings = new Settings();
    public final LoginPopup loginPopup = new LoginPopup();
    public final Protocol protocol = new Protocol();
    public final GameInfo game = new GameInfo();
    /**
     * The game's ids and names, read under the names its callers use.
     */
    public final GameInfo gameInfo = game, appInfo = game, clientInfo = game, client = game, oauth = game;
    public final GameBox gameBox = new GameBox();
    public final GameBox box = gameBox;
    public final Channel channel = new Channel();

    @Override
    public boolean isSuccess(int statusCode, JSONObject data) {
        return data != null && data.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject data) {
        JSONObject json = data.optJSONObject("result");
        if (json == null) {
            json = data;
        }
        gameKey = json.optString("game_key", gameKey);
        JSONObject o;
        if ((o = json.optJSONObject("team")) != null) {
            team.id = o.optString("id");
        }
        if ((o = json.optJSONObject("privacy")) != null) {
            privacy.enabled = o.optInt("enabled", 0) == 1;
            privacy.required = o.optInt("required", 0) == 1;
            privacy.title = o.optString("title");
            privacy.content = o.optString("content");
            privacy.buttonText = o.optString("button_text");
        }
        if ((o = json.optJSONObject("upgrade")) != null) {
            upgrade.enabled = o.optInt("enabled", 0) == 1;
        }
        if ((o = json.optJSONObject("pay")) != null) {
            pay.enabled = o.optInt("enabled", 0) == 1;
        }
        if ((o = json.optJSONObject("settings")) != null) {
            settings.apkOptions = o.optJSONObject("apk_options");
            settings.loginPolicy = o.optInt("login_policy");
        }
        if ((o = json.optJSONObject("login_popup")) != null) {
            loginPopup.enabled = o.optInt("enabled", 0) == 1;
            loginPopup.dismissOnLogin = o.optInt("dismiss_on_login", 0) == 1;
        }
        if ((o = json.optJSONObject("protocol")) != null) {
            protocol.content = o.optString("content");
        }
        if ((o = json.optJSONObject("game")) != null) {
            game.clientId = o.optString("client_id");
            game.gameId = o.optString("game_id");
            game.name = o.optString("name");
            game.gameName = game.name;
            game.team = o.optString("team");
            game.forumsId = o.optString("forums_id");
            game.circleId = o.optString("circle_id");
            game.prefix = o.optString("prefix");
        }
        if ((o = json.optJSONObject("game_box")) != null) {
            gameBox.gameBoxEnabled = o.optInt("enabled", 0) == 1;
            gameBox.gameBoxForced = o.optInt("forced", 0) == 1;
            gameBox.url = o.optString("url");
            gameBox.giftId = o.optString("gift_id");
            gameBox.boxId = o.optString("box_id");
            gameBox.forumId = o.optString("forum_id");
            gameBox.circleId = o.optString("circle_id");
        }
        if ((o = json.optJSONObject("channel")) != null) {
            channel.canal = o.optString("canal");
        }
    }

    /**
     * Applies the switch step's reply: each known section named there is turned on or off.
     */
    public void setSwitches(JSONObject switches) {
        JSONObject json = switches.optJSONObject("result");
        if (json == null) {
            json = switches;
        }
        privacy.enabled = json.optInt("privacy", privacy.enabled ? 1 : 0) == 1;
        upgrade.enabled = json.optInt("upgrade", upgrade.enabled ? 1 : 0) == 1;
        pay.enabled = json.optInt("pay", pay.enabled ? 1 : 0) == 1;
        loginPopup.enabled = json.optInt("login_popup", loginPopup.enabled ? 1 : 0) == 1;
        gameBox.gameBoxEnabled = json.optInt("game_box", gameBox.gameBoxEnabled ? 1 : 0) == 1;
    }

    public static class Team {
        public String id = "";
    }

    public static class Toggle {
        public boolean enabled;
    }

    public static class PrivacyConfig {
        public boolean enabled;
        /**
         * The dialog shows only when the privacy terms must be accepted.
         */
        public boolean required;
        public String title = "";
        public String content = "";
        public String buttonText = "";
    }

    public static class Settings {
        public JSONObject apkOptions;
        public int loginPolicy;
    }

    public static class LoginPopup {
        public boolean enabled;
        public boolean dismissOnLogin;
    }

    public static class Protocol {
        public String content = "";
    }

    public static class GameInfo {
        public String clientId = "";
        public String gameId = "";
        public String name = "";
        public String gameName = "";
        public String team = "";
        public String forumsId = "";
        public String circleId = "";
        public String prefix = "";
    }

    public static class GameBox {
        public boolean gameBoxEnabled;
        public boolean gameBoxForced;
        public String url = "";
        public String giftId = "";
        public String boxId = "";
        public String forumId = "";
        public String circleId = "";
    }

    public static class Channel {
        public String canal = "";
    }
}
