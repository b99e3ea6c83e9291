package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the one-key (carrier) login server, on host {@value #HOST} (the SDK's base URL is
 * the setting demo_key_server_env; tests point it here). passport-config answers the client's
 * config as plain Base64 of its JSON, not encrypted as the SDK expects (the key is the SDK's
 * own); passport-cmcc, -tianyi and -unicom exchange a carrier token for the accounts of
 * its phone number: one account logs in (code 100, made on first use), several are listed (code
 * 100001) until the request names one (username = uid); action=check answers whether the number
 * is newer. The carrier stand-ins' tokens name the number ("carrier.base64(number).random").
 * A test's own call to /stub/onekey-accounts (phone, names separated by commas) binds accounts to
 * a number.
 */
public class OnekeyEndpoints implements GameServer.Endpoints {
    static final String HOST = "onekey.example";
    private static final String BASE = "/onekey/sdk/android/v2.0/";

    private final AtomicLong nextUid = new AtomicLong(70001);
    /** Accounts by phone number, in order of binding. */
    private final Map<String, List<JSONObject>> accounts = new ConcurrentHashMap<>();
    /** The account each refresh token given by an exchange belongs to. */
    private static final Map<String, JSONObject> REFRESH_TOKENS = new ConcurrentHashMap<>();

    /**
     * The account (uid, username) a passport exchange gave this refresh token to, or null: for the
     * account server's refresh-token login.
     */
    public static JSONObject accountOfRefreshToken(String refreshToken) {
        return refreshToken == null ? null : REFRESH_TOKENS.get(refreshToken);
    }

    @Override
    public void register(GameServer.Routes routes) {
        routes.on(HOST, BASE + "passport-config.html", this::config);
        routes.on(HOST, BASE + "passport-cmcc.html", this::passport);
        routes.on(HOST, BASE + "passport-tianyi.html", this::passport);
        routes.on(HOST, BASE + "passport-unicom.html", this::passport);
        routes.on(HOST, "/stub/onekey-accounts", this::bind);
    }

    /**
     * A request without client id or package is refused; else the config's JSON, Base64-encoded
     * and not encrypted (the SDK's decrypt, with its blank key, falls back to an empty config).
     */
    private GameServer.Reply config(GameServer.Request request) throws Exception {
        String clientId = request.param("clientId");
        if (clientId == null || clientId.isEmpty() || "null".equals(clientId) || request.param("packageName") == null) {
            return GameServer.Reply.json(new JSONObject().put("code", 403).put("message", "未知的客户端"));
        }
        JSONObject config = new JSONObject()
                .put("provider", new JSONObject()
                        .put("mobile", new JSONArray().put(""))
                        .put("unicom", new JSONArray().put("unicom"))
                        .put("telecom", new JSONArray().put("tianyi")))
                .put("app", new JSONObject().put("tianyi", new JSONObject().put("appId", "ct-" + clientId).put("secret", "ct-secret"))
                        .put("unicom", new JSONObject().put("secret", "cu-" + clientId).put("key", "cu-public-key"))
                        .put("", new JSONObject().put("appId", "cm-" + clientId).put("secret", "cm-secret")));
        String encoded = Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
        return GameServer.Reply.json(new JSONObject().put("code", 100).put("message", "success")
                .put("result", new JSONObject().put("config", encoded)));
    }

    private GameServer.Reply passport(GameServer.Request request) throws Exception {
        String token = request.param("accessToken");
        if (token == null) {
            token = request.param("accessCode");
        }
        String sign = request.param("sign");
        String phone = phoneOf(token);
        if (phone == null || sign == null || !sign.matches("[0-9a-fA-F]{32}")) {
            return GameServer.Reply.json(new JSONObject().put("code", 403).put("message", "无效的令牌"));
        }
        if ("check".equals(request.param("action"))) {
            return GameServer.Reply.json(new JSONObject().put("code", 100).put("message", "success")
                    .put("result", new JSONObject().put("newer", 0)));
        }
        List<JSONObject> list = accounts.computeIfAbsent(phone, p -> new ArrayList<>());
        String chosen = request.param("username");
        synchronized (list) {
            if (chosen != null && !chosen.isEmpty()) {
                for (JSONObject account : list) {
                    if (account.getString("uid").equals(chosen)) {
                        return login(account, false);
                    }
                }
                return GameServer.Reply.json(new JSONObject().put("code", 404).put("message", "没有账号 " + chosen));
            }
            if (list.size() > 1) {
                JSONArray data = new JSONArray();
                for (JSONObject account : list) {
                    data.put(account);
                }
                return GameServer.Reply.json(new JSONObject().put("code", 100001).put("message", "请选择账号")
                        .put("result", new JSONObject().put("phone", phone.substring(0, 3) + "****"
                                + phone.substring(phone.length() - 4)).put("data", data)));
            }
            boolean made = list.isEmpty();
            if (made) {
                list.add(account("user" + phone.substring(phone.length() - 4), phone));
            }
            return login(list.get(0), made);
        }
    }

    private GameServer.Reply bind(GameServer.Request request) throws Exception {
        List<JSONObject> list = accounts.computeIfAbsent(request.param("phone"), p -> new ArrayList<>());
        synchronized (list) {
            for (String name : request.param("names").split(",")) {
                list.add(account(name, request.param("phone")));
            }
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "success"));
    }

    private JSONObject account(String name, String phone) throws Exception {
        return new JSONObject().put("uid", String.valueOf(nextUid.getAndIncrement())).put("username", name).put("phone", phone)
                .put("nick", name).put("loginTime", String.valueOf(System.currentTimeMillis() / 1000)).put("sface", "");
    }

    private static GameServer.Reply login(JSONObject account, boolean made) throws Exception {
        String refreshToken = "rt-" + java.util.UUID.randomUUID();
        REFRESH_TOKENS.put(refreshToken, account);
        return GameServer.Reply.json(new JSONObject().put("code", 100).put("message", "success")
                .put("result", new JSONObject().put("uid", account.getString("uid"))
                        .put("accessToken", "at-" + java.util.UUID.randomUUID())
                        .put("refreshToken", refreshToken)
                        .put("register", made ? 1 : 0)));
    }

    /**
     * The number a carrier stand-in's token names, or null.
     */
    private static String phoneOf(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            String phone = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return phone.matches("\\d{7,}") ? phone : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
