/*
 * Holds the game's remote settings as public fields filled in place, so holders of this instance
 * see later updates. parse() reads the reply's "result" object, or the body itself when there is
 * none, and fills only the sections present, leaving absent ones at their previous values.
 * setSwitches() later overrides the enabled flags of seven sections, keeping the current value for
 * any switch the reply omits. Several fields are aliases of one object, so a change through any
 * name shows in all.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

import cn.m4399.operate.GameCenterDownloader;

/**
 * The game's remote config, loaded at init from the config step (conf) and completed with the
 * switches of the switch step (func-switch). Each section is a JSON object of its own name;
 * switches turn a section's "enabled" on (1) or off (0).
 */
public class RemoteConfig implements ResponseParser {
    /**
     * Keeps its previous value when the reply has no game_key, unlike most string fields below,
     * which fall back to an empty string.
     */
    public String gameKey = "";
    public final Team team = new Team();
    public final PrivacyConfig privacy = new PrivacyConfig();
    public final Toggle upgrade = new Toggle();
    public final Toggle pay = new Toggle();
    /** Pad mode: the game goes on only after the pad purchase check (app.flow2.FlowController). */
    public final Toggle pad = new Toggle();
    /** The review prompt (comment.CommentManager) as a whole; switch "comment". */
    public final Toggle commentSwitch = new Toggle();
    public final Settings settings = new Settings();
    public final LoginPopup loginPopup = new LoginPopup();
    public final Protocol protocol = new Protocol();
    public final GameInfo game = new GameInfo();
    /**
     * The game's ids and names, read under the names its callers use.
     */
    public final GameInfo gameInfo = game, appInfo = game, clientInfo = game, client = game, oauth = game;
    public final QuickLogin quickLogin = new QuickLogin();
    public final GameBox gameBox = new GameBox();
    /**
     * Same object as gameBox, like the GameInfo aliases above and antiConfig below.
     */
    public final GameBox box = gameBox;
    public final Channel channel = new Channel();
    public final EaConfig eaConfig = new EaConfig();
    /**
     * The user center's entry page, opened by the game's account-center call and the float ball.
     */
    public final UserCenter userCenter = new UserCenter();
    public final FlowController.CustomerServiceConfig customerService = new FlowController.CustomerServiceConfig();
    public final Account account = new Account();
    /**
     * Anti-addiction: the heartbeat's schedule and signing, and the window shown when it fails.
     */
    public final Heartbeat heartbeat = new Heartbeat();
    public final AntiConfig anti = new AntiConfig();
    public final AntiConfig antiConfig = anti;
    /**
     * Filled by FaceConfig.parse from the face_verify section; no switch touches it.
     */
    public final cn.m4399.operate.FaceConfig faceVerify = new cn.m4399.operate.FaceConfig();

    /**
     * The game's main activity, which screen recording requires to be the current one: the
     * activity DeviceManager holds.
     */
    public android.app.Activity getMainActivity() {
        // Reads DeviceManager on each call rather than caching, so it follows whichever activity
        // that manager holds at the time.
        return DeviceManager.getInstance().getActivity();
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject data) {
        // Only the body's code counts, not the HTTP status: {"code":200} succeeds, a missing code
        // reads as 0, and a null body fails.
        return data != null && data.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject data) {
        // parse expects a non-null body; a reply wrapped in "result" and a flat one are both read.
        JSONObject json = data.optJSONObject("result");
        if (json == null) {
            json = data;
        }
        gameKey = json.optString("game_key", gameKey);
        JSONObject o;
        // Each section is read only when present as an object; an absent section, or one sent as a
        // string or number, leaves its fields untouched.
        if ((o = json.optJSONObject("team")) != null) {
            team.id = o.optString("id");
        }
        // Within a present section, keys it omits are reset: {"privacy":{"enabled":1}} sets
        // enabled to true and required to false, and clears title, content and buttonText to
        // empty.
        if ((o = json.optJSONObject("privacy")) != null) {
            // Only the value 1 turns a flag on; 2 or a missing key gives false.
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
        if ((o = json.optJSONObject("pad")) != null) {
            pad.enabled = o.optInt("enabled", 0) == 1;
        }
        if ((o = json.optJSONObject("settings")) != null) {
            // Null when apk_options is absent or not an object.
            settings.apkOptions = o.optJSONObject("apk_options");
            // 0 when login_policy is missing or not numeric.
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
            // gameId reads 0 when game_id is missing or not a number.
            game.gameId = o.optInt("game_id");
            game.name = o.optString("name");
            // gameName mirrors name; the two are never set apart here.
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
            gameBox.forumId = o.optInt("forum_id");
            gameBox.circleId = o.optString("circle_id");
            // The same object carries the box's download config (apk url, prompts).
            new GameCenterDownloader().parseConfig(o);
        }
        if ((o = json.optJSONObject("channel")) != null) {
            // The canal sent by the server, kept apart from the meta-data value CanalProvider
            // reads.
            channel.canal = o.optString("canal");
        }
        if ((o = json.optJSONObject("ea")) != null) {
            eaConfig.parse(o);
        }
        if ((o = json.optJSONObject("user_center")) != null) {
            userCenter.url = o.optString("url");
        }
        if ((o = json.optJSONObject("customer_service")) != null) {
            customerService.enabled = o.optInt("enabled", 0) == 1;
            customerService.url = o.optString("url");
        }
        // Heartbeat and AntiConfig keep some current values when keys are missing, whereas
        // EaConfig.parse overwrites every field.
        if ((o = json.optJSONObject("heartbeat")) != null) {
            heartbeat.parse(o);
        }
        if ((o = json.optJSONObject("anti")) != null) {
            anti.parse(o);
        }
        if ((o = json.optJSONObject("account")) != null) {
            account.requireGameBox = o.optInt("require_game_box", 0) == 1;
        }
        if ((o = json.optJSONObject("quick_login")) != null) {
            // appId becomes empty when quick_login lacks app_id.
            quickLogin.appId = o.optString("app_id");
        }
        if ((o = json.optJSONObject("face_verify")) != null) {
            faceVerify.parse(o);
        }
    }

    /**
     * Applies the switch step's reply: each known section named there is turned on or off.
     */
    public void setSwitches(JSONObject switches) {
        // Expects a non-null reply, unwrapped from "result" the same way as in parse.
        JSONObject json = switches.optJSONObject("result");
        if (json == null) {
            json = switches;
        }
        // Each flag falls back to its current value, so an omitted key changes nothing: with
        // privacy on, the reply {"pay":0} leaves privacy on and turns pay off. pad,
        // customerService, anti and faceVerify have no switch here.
        privacy.enabled = json.optInt("privacy", privacy.enabled ? 1 : 0) == 1;
        upgrade.enabled = json.optInt("upgrade", upgrade.enabled ? 1 : 0) == 1;
        pay.enabled = json.optInt("pay", pay.enabled ? 1 : 0) == 1;
        loginPopup.enabled = json.optInt("login_popup", loginPopup.enabled ? 1 : 0) == 1;
        gameBox.gameBoxEnabled = json.optInt("game_box", gameBox.gameBoxEnabled ? 1 : 0) == 1;
        eaConfig.enabled = json.optInt("ea", eaConfig.enabled ? 1 : 0) == 1;
        // commentSwitch is set only here; parse never reads a comment section, so it stays false
        // until a switch reply carries "comment":1.
        commentSwitch.enabled = json.optInt("comment", commentSwitch.enabled ? 1 : 0) == 1;
    }

    /**
     * The game's client id on the one-key (carrier) login server.
     */
    public static class QuickLogin {
        public String appId = "";
    }

    public static class Team {
        public String id = "";
    }

    public static class Toggle {
        /**
         * false until parse or setSwitches sets it.
         */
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
        public int gameId;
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
        public int forumId;
        public String circleId = "";
    }

    public static class UserCenter {
        public String url = "";
    }

    public static class Account {
        /**
         * Switching account goes through the game box, which must then be installed.
         */
        public boolean requireGameBox;
    }

    public static class Channel {
        public String canal = "";
    }

    /**
     * The activation check: the server-driven check's dialog (title, buttonText, checkGameBox) and
     * the key entry dialog (titleText, cdkText, confirmText, and where "get a key" leads: type,
     * gameId, postId, activityId, activityParam, giftId).
     */
    public static class EaConfig {
        public boolean enabled;
        public String title = "";
        public String buttonText = "";
        public boolean checkGameBox;
        public String titleText = "";
        public String cdkText = "";
        public String confirmText = "";
        public int type;
        public String gameId = "";
        public String postId = "";
        public int activityId;
        public String activityParam = "";
        public int giftId;

        void parse(JSONObject o) {
            // Every field is overwritten: keys the section omits become 0, false or an empty
            // string.
            enabled = o.optInt("enabled", 0) == 1;
            title = o.optString("title");
            buttonText = o.optString("button_text");
            checkGameBox = o.optInt("check_game_box", 0) == 1;
            titleText = o.optString("title_text");
            cdkText = o.optString("cdk_text");
            confirmText = o.optString("confirm_text");
            type = o.optInt("type");
            gameId = o.optString("game_id");
            postId = o.optString("post_id");
            activityId = o.optInt("activity_id");
            activityParam = o.optString("activity_param");
            giftId = o.optInt("gift_id");
        }
    }

    public static class Heartbeat {
        /**
         * Seconds between heartbeats.
         */
        public int interval = 300;
        public String ptid = "";
        public String secret = "";
        public boolean signRequired;
        /**
         * 0 unless the heartbeat section sets max_retries.
         */
        public int maxRetries;
        /**
         * Seconds before an offline retry.
         */
        public int retryDelay = 5;

        void parse(JSONObject o) {
            // interval, maxRetries and retryDelay keep their current values when absent (300, 0
            // and 5 by default); ptid and secret become empty and signRequired false.
            interval = o.optInt("interval", interval);
            ptid = o.optString("ptid");
            secret = o.optString("secret");
            signRequired = o.optInt("sign_required", 0) == 1;
            maxRetries = o.optInt("max_retries", maxRetries);
            retryDelay = o.optInt("retry_delay", retryDelay);
        }
    }

    public static class AntiConfig {
        /**
         * On by default, unlike the other sections.
         */
        public boolean enabled = true;
        /**
         * Silent failures before the failure window shows.
         */
        public int maxFailures = 3;
        public String title = "";
        public String message = "";
        /**
         * Actions: retry, exit_popup, kill_process.
         */
        public Button[] buttons;
        public boolean closeLoading;

        void parse(JSONObject o) {
            // A missing enabled key reads as 1, so an anti section without it keeps anti-addiction
            // on; only an explicit value other than 1 turns it off.
            enabled = o.optInt("enabled", 1) == 1;
            // maxFailures keeps its current value, 3 by default, when the key is absent.
            maxFailures = o.optInt("max_failures", maxFailures);
            title = o.optString("title");
            message = o.optString("message");
            closeLoading = o.optInt("close_loading", 0) == 1;
            // buttons is replaced only when the reply sends an array; otherwise the previous
            // array, or null, stays.
            org.json.JSONArray array = o.optJSONArray("buttons");
            if (array != null) {
                // The array keeps the reply's length, and a non-object item leaves a null slot:
                // [{"text":"OK","action":"retry"},5] gives one button and then null.
                buttons = new Button[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject b = array.optJSONObject(i);
                    if (b != null) {
                        buttons[i] = new Button();
                        buttons[i].text = b.optString("text");
                        buttons[i].action = b.optString("action");
                    }
                }
            }
        }

        /**
         * Each parsed button gets text and action, empty when its object lacks them; the fields
         * are null only on a Button that parse has not filled.
         */
        public static class Button {
            public String text;
            public String action;
        }
    }
}
