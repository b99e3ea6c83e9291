package gameserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in endpoints for the SDK's init (api.sdk.example): conf-init, func-switch and conf. Each
 * answers for the game key the request names; a request without one is refused. The config of a
 * game is made on its first request and kept while the server runs: privacy on, upgrade and pay
 * off, the login prompt on; conf also gives the key's face verification settings (face_verify).
 * An outage (POST /init-outage with on=1, ended by on=0) makes the three answer HTTP 503, as a
 * server that is down.
 */
public class InitEndpoints implements GameServer.Endpoints {
    private static final String HOST = "api.sdk.example";

    /**
     * The switches of each game key.
     */
    private final Map<String, JSONObject> switches = new ConcurrentHashMap<>();
    private volatile boolean outage;

    @Override
    public void register(GameServer.Routes routes) {
        routes.on(HOST, "/openapiv2/conf-init.html", request -> outage ? down() : confInit(request));
        routes.on(HOST, "/openapiv2/func-switch.html", request -> outage ? down() : funcSwitch(request));
        routes.on(HOST, "/openapiv2/conf.html", request -> outage ? down() : conf(request));
        // Sets switches of a game key ("key", then any of privacy, upgrade, pay, login_popup, ea,
        // game_box, game_box_forced, pad, comment: 0 or 1).
        routes.on(HOST, "/init-switches", request -> {
            JSONObject on = switchesOf(request.param("key"));
            for (String name : new String[]{"privacy", "upgrade", "pay", "login_popup", "ea", "game_box", "game_box_forced", "pad", "comment"}) {
                if (request.param(name) != null) {
                    on.put(name, Integer.parseInt(request.param(name)));
                }
            }
            return ok(on);
        });
        routes.on(HOST, "/init-outage", request -> {
            outage = "1".equals(request.param("on"));
            return GameServer.Reply.json(new JSONObject().put("code", 200).put("outage", outage));
        });
    }

    private static GameServer.Reply down() {
        return GameServer.Reply.text(503, "down");
    }

    /**
     * The SDK's info arrives as the JSON param "data"; params go plain ("env_encrypt" 0).
     */
    GameServer.Reply confInit(GameServer.Request request) throws Exception {
        String key = gameKey(request.param("data"));
        if (key.isEmpty()) {
            return refuse();
        }
        return ok(new JSONObject().put("env_encrypt", 0).put("game_key", key));
    }

    GameServer.Reply funcSwitch(GameServer.Request request) throws Exception {
        String key = gameKey(request.param("device"));
        if (key.isEmpty()) {
            return refuse();
        }
        return ok(switchesOf(key));
    }

    GameServer.Reply conf(GameServer.Request request) throws Exception {
        JSONObject device = new JSONObject(request.param("device"));
        String key = device.optString("GAME_KEY");
        if (key.isEmpty()) {
            return refuse();
        }
        JSONObject on = switchesOf(key);
        JSONObject config = new JSONObject()
                .put("game_key", key)
                .put("privacy", new JSONObject()
                        .put("enabled", on.getInt("privacy"))
                        .put("required", 1)
                        .put("title", "《" + key + "》隐私政策")
                        .put("content", key + " 如何使用设备 "
                                + device.optString("DEVICE_IDENTIFIER") + " 的数据")
                        .put("button_text", "我知道了"))
                .put("upgrade", new JSONObject().put("enabled", on.getInt("upgrade")))
                .put("pay", new JSONObject().put("enabled", on.getInt("pay")))
                // Pad mode (a tablet): the game goes on only after the game box's purchase check.
                .put("pad", new JSONObject().put("enabled", on.optInt("pad")))
                .put("login_popup", new JSONObject().put("enabled", on.getInt("login_popup")))
                .put("protocol", new JSONObject().put("content", LoginEndpoints.protocolOf(key)))
                .put("game", new JSONObject().put("client_id", "client-" + key).put("name", key))
                .put("quick_login", new JSONObject().put("app_id", "onekey-" + key))
                .put("user_center", new JSONObject().put("url", "https://m.api.example/openapiv2/user-center.html?game_key=" + key))
                .put("customer_service", new JSONObject().put("enabled", 1).put("url", "https://m.sdkapi.example/openapiv2/customer.html"))
                // Face verification: the face service's platform, app id and group for this game key.
                .put("face_verify", new JSONObject().put("platform", 1).put("appid", "face-" + key).put("group", key))
                // Anti-addiction: the heartbeat's period and signing secret (AntiEndpoints signs with
                // the same), and the window shown after failed heartbeats.
                .put("heartbeat", new JSONObject().put("interval", 300).put("sign_required", 1)
                        .put("secret", AntiEndpoints.secretOf(key)))
                .put("anti", new JSONObject().put("enabled", 1).put("max_failures", 1)
                        .put("title", "游戏时长校验失败").put("message", "无法校验你的游戏时长。")
                        .put("buttons", new org.json.JSONArray()
                                .put(new JSONObject().put("text", "重试").put("action", "retry"))
                                .put(new JSONObject().put("text", "关闭").put("action", "exit_popup"))))
                // The activation check and the game box (login with it, its download): off unless switched on.
                .put("ea", new JSONObject().put("enabled", on.optInt("ea"))
                        .put("title_text", "激活 " + key).put("cdk_text", "获取激活码").put("confirm_text", "激活"))
                .put("game_box", new JSONObject().put("enabled", on.optInt("game_box"))
                        .put("forced", on.optInt("game_box_forced"))
                        .put("apk_download_url", "https://m.4399api.com/gamebox.apk")
                        .put("tips", new JSONObject().put("game_box_login", "使用游戏盒登录"))
                        .put("download", new JSONObject().put("title", "游戏盒").put("tips", "安装游戏盒后即可登录")
                                .put("buttons", new org.json.JSONArray().put(new JSONObject().put("name", "稍后"))
                                        .put(new JSONObject().put("name", "下载")))));
        return ok(config);
    }

    private JSONObject switchesOf(String key) throws Exception {
        JSONObject on = switches.get(key);
        if (on == null) {
            on = new JSONObject().put("privacy", 1).put("upgrade", 0).put("pay", 0).put("login_popup", 1);
            switches.put(key, on);
        }
        return on;
    }

    private static String gameKey(String json) throws Exception {
        return json == null ? "" : new JSONObject(json).optString("GAME_KEY");
    }

    private static GameServer.Reply ok(JSONObject result) throws Exception {
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "success").put("result", result));
    }

    private static GameServer.Reply refuse() throws Exception {
        return GameServer.Reply.json(new JSONObject().put("code", 400).put("message", "缺少游戏 key"));
    }
}
