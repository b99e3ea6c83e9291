package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the account servers: the login labels and agreement texts, the login page with its
 * OAuth callback, the session check (oauth), logout (oauth-out), the refresh-token login used by
 * the game box and the one-key login, the protocol notice and agreement, the adult tag and, in the
 * user answer, the real-name binding (both from the anti-addiction server's record of the user), and the
 * activation checks, which always refuse. Accounts are made on first login through the page (name and password) and kept,
 * with their sessions, while the server runs.
 */
public class LoginEndpoints implements GameServer.Endpoints {
    private static final String LOGIN_HOST = "m.4399api.com";
    private static final String PAGE = "/openapi/login.html";
    private static final String CALLBACK = "https://m.4399api.com/openapi/oauth-callback.html";

    private final AtomicLong nextUid = new AtomicLong(10001);
    /** Accounts by name; sessions by login state; one-time callback codes; refresh tokens. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> codes = new ConcurrentHashMap<>();
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    /** Protocol text each uid agreed to. */
    private final Map<String, String> agreed = new ConcurrentHashMap<>();
    /** Whether the login page answers; a test's own call to /stub/login-pages sets it. */
    private volatile boolean pagesOnline = true;
    /** Whether the quick-login switch is on; a test's own call to /stub/quick-login sets it. */
    private volatile boolean quickLogin;

    private static final class Account {
        final String uid;
        final String name;
        final String password;
        String phone;
        String refreshToken;

        Account(String uid, String name, String password, String phone) {
            this.uid = uid;
            this.name = name;
            this.password = password;
            this.phone = phone;
        }
    }

    @Override
    public void register(GameServer.Routes routes) {
        routes.on(LOGIN_HOST, "/openapiv2/label-index.html", this::labels);
        routes.on(LOGIN_HOST, PAGE, this::loginPage);
        routes.on(LOGIN_HOST, "/openapi/oauth-callback.html", this::callback);
        routes.on(LOGIN_HOST, "/openapi/bind-phone.html", this::bindPhone);
        routes.on(LOGIN_HOST, "/openapiv2/oauth-out.html", this::logout);
        routes.on(LOGIN_HOST, "/openapiv2/oauth-getinfobyrefresh.html", this::refresh);
        routes.on(LOGIN_HOST, "/stub/login-pages", this::setPagesOnline);
        routes.on(LOGIN_HOST, "/stub/quick-login", request -> {
            quickLogin = "1".equals(request.param("on"));
            return GameServer.Reply.json(reply(200, quickLogin ? "on" : "off"));
        });
        routes.on("m.gamehub-api.example", "/openapiv2/oauth.html", this::oauth);
        routes.on("m.gamehub-api.example", "/openapiv2/label-index.html", this::labels);
        routes.on("m.openapi.example", "/openapiv2/protocol-notice.html", this::protocolNotice);
        routes.on("m.openapi.example", "/openapiv2/protocol-agree.html", this::protocolAgree);
        routes.on("m.api.example", "/openapiv2/oauth-isAdult.html", this::isAdult);
        routes.on("m.api.example", "/openapiv2/dujia-check.html", this::activationStatus);
        routes.on("m.api.example", "/openapiv2/dujia-activated.html", this::activationReport);
        routes.on("m.api.example", "/openapi/cdkey-check.html", this::cdkeyCheck);
    }

    private static JSONObject reply(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    /**
     * Texts by label key: the login agreement, the login prompt, the quick-login switch (off unless a
     * test's own call turns it on) with the quick-login page's labels.
     */
    private GameServer.Reply labels(GameServer.Request request) throws Exception {
        String key = String.valueOf(request.param("key"));
        JSONObject result;
        switch (key) {
            case "sdk_login_window":
                result = new JSONObject()
                        .put("title", "用户协议")
                        .put("content", "登录前请阅读并同意《用户协议》与《隐私政策》。")
                        .put("read", "点击同意即表示您已阅读上述协议")
                        .put("btn_ok", new JSONObject().put("name", "同意").put("func", "ok"))
                        .put("btn_cancel", new JSONObject().put("name", "不同意").put("func", "cancel"));
                break;
            case "sdk_login_popup":
                result = new JSONObject()
                        .put("title", "请先登录")
                        .put("content", "登录账号后即可进入游戏")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "去登录").put("func", "login")));
                break;
            case "sdk_third_login_swith":
                result = new JSONObject().put("func_switch", quickLogin ? 1 : 0).put("checked", 0)
                        .put("privacy", new JSONArray()).put("left_url", "https://" + LOGIN_HOST + PAGE + "?from=left")
                        .put("right_url", "https://" + LOGIN_HOST + PAGE + "?from=right");
                break;
            default:
                return GameServer.Reply.json(reply(404, "没有该标签：" + key));
        }
        return GameServer.Reply.json(reply(200, "success").put("result", result));
    }

    /**
     * A valid state gets its user (code 200); else code 607 with the login page's addresses.
     */
    private GameServer.Reply oauth(GameServer.Request request) throws Exception {
        Account account = sessions.get(String.valueOf(request.param("state")));
        if (account != null) {
            return GameServer.Reply.json(user(200, account, String.valueOf(request.param("state"))));
        }
        String page = "https://" + LOGIN_HOST + PAGE;
        return GameServer.Reply.json(reply(607, "请先登录").put("result", new JSONObject()
                .put("login_url", page + "?from=main&usernames=" + String.valueOf(request.param("usernames")))
                .put("login_url_backup", page + "?from=backup")));
    }

    /**
     * GET shows the form; POST with username and password (and an optional phone) logs in, making
     * the account on first use, and redirects to the OAuth callback with a one-time code.
     */
    private GameServer.Reply loginPage(GameServer.Request request) throws Exception {
        if (!pagesOnline) {
            return GameServer.Reply.text(503, "登录页面暂时无法访问");
        }
        if (!"POST".equals(request.method)) {
            return GameServer.Reply.bytes(200, "text/html; charset=UTF-8", ("<html><body><form method=\"post\">"
                    + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                    + "<input name=\"phone\"/><button>登录</button></form></body></html>").getBytes("UTF-8"));
        }
        String name = request.param("username");
        String password = request.param("password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return GameServer.Reply.text(400, "请输入用户名和密码");
        }
        Account account = accounts.computeIfAbsent(name,
                n -> new Account(String.valueOf(nextUid.getAndIncrement()), n, password, request.param("phone")));
        if (!account.password.equals(password)) {
            return GameServer.Reply.text(403, "密码错误");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, account);
        return GameServer.Reply.text(302, "").header("Location", CALLBACK + "?code=" + code);
    }

    /**
     * Trades a one-time code for a new session. An account with no phone is asked to bind one.
     */
    private GameServer.Reply callback(GameServer.Request request) throws Exception {
        JSONObject verify = VerifyEndpoints.loginVerification(request);
        if (verify != null) {
            return GameServer.Reply.json(verify);
        }
        Account account = codes.remove(String.valueOf(request.param("code")));
        if (account == null) {
            return GameServer.Reply.json(reply(403, "授权码无效或已使用"));
        }
        return GameServer.Reply.json(newSession(account));
    }

    /**
     * The game box's refresh token for a new session.
     */
    private GameServer.Reply refresh(GameServer.Request request) throws Exception {
        Account account = refreshTokens.get(String.valueOf(request.param("refresh_token")));
        JSONObject onekey = OnekeyEndpoints.accountOfRefreshToken(request.param("refresh_token"));
        if (account == null && onekey != null) {
            // A one-key login's token: its account, kept here under its name from then on.
            account = accounts.computeIfAbsent(onekey.getString("username"), n -> new Account(
                    onekey.optString("uid"), n, "", onekey.optString("phone")));
        }
        String uid = request.param("uid");
        if (account == null || (uid != null && !account.uid.equals(uid))) {
            return GameServer.Reply.json(reply(403, "登录已失效，请重新登录"));
        }
        return GameServer.Reply.json(newSession(account));
    }

    private JSONObject newSession(Account account) throws Exception {
        String state = UUID.randomUUID().toString();
        sessions.put(state, account);
        if (account.refreshToken == null) {
            account.refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(account.refreshToken, account);
        }
        JSONObject json = user(200, account, state);
        if (account.phone == null || account.phone.isEmpty()) {
            json.put("connects", new JSONObject().put("event", new JSONObject()
                    .put("type", "redirect")
                    .put("title", "绑定手机")
                    .put("url", new JSONObject().put("type", "phone")
                            .put("value", "https://" + LOGIN_HOST + "/openapi/bind-phone.html#/bind?state=" + state))));
        }
        return json;
    }

    private static JSONObject user(int code, Account account, String state) throws Exception {
        int[] realName = AntiEndpoints.realNameOf(account.uid);
        return reply(code, "success").put("result", new JSONObject()
                .put("uid", account.uid)
                .put("state", state)
                .put("username", account.name)
                .put("nick", account.name)
                .put("access_token", state)
                .put("refresh_token", account.refreshToken)
                .put("greeting", "欢迎回来，" + account.name)
                .put("account_type", "4399")
                .put("validate_state", realName[0])
                .put("idcard_state", realName[1])
                .put("phone_bound", account.phone == null || account.phone.isEmpty() ? 0 : 1));
    }

    /**
     * GET shows the page; POST with a state and a phone binds the phone to that session's account.
     */
    private GameServer.Reply bindPhone(GameServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) {
            return GameServer.Reply.bytes(200, "text/html; charset=UTF-8",
                    "<html><body><form method=\"post\"><input name=\"phone\"/></form></body></html>".getBytes("UTF-8"));
        }
        Account account = sessions.get(String.valueOf(request.param("state")));
        String phone = request.param("phone");
        if (account == null || phone == null || !phone.matches("1\\d{10}")) {
            return GameServer.Reply.json(reply(400, "登录状态或手机号无效"));
        }
        account.phone = phone;
        return GameServer.Reply.json(reply(200, "绑定成功"));
    }

    private GameServer.Reply logout(GameServer.Request request) throws Exception {
        boolean ended = sessions.remove(String.valueOf(request.param("state"))) != null;
        return GameServer.Reply.json(ended ? reply(200, "已退出登录") : reply(404, "没有该登录会话"));
    }

    private GameServer.Reply setPagesOnline(GameServer.Request request) throws Exception {
        pagesOnline = !"0".equals(request.param("online"));
        return GameServer.Reply.json(reply(200, pagesOnline ? "online" : "offline"));
    }

    /**
     * The agreement text of a game's config (InitEndpoints hands it out as protocol.content).
     */
    static String protocolOf(String gameKey) {
        return "《" + gameKey + "》用户协议";
    }

    /**
     * A notice is due when the device holds no text or one other than its game's current text (the
     * game key of the request's device): code 200 with the notice and its two buttons, agree and
     * refuse. Else code 200 without a result.
     */
    private GameServer.Reply protocolNotice(GameServer.Request request) throws Exception {
        String stored = request.param("protocol");
        String device = request.param("device");
        String key = device == null ? "" : new JSONObject(device).optString("GAME_KEY");
        if (protocolOf(key).equals(stored)) {
            return GameServer.Reply.json(reply(200, "暂无协议通知"));
        }
        return GameServer.Reply.json(reply(200, "success").put("result", new JSONObject()
                .put("title", "用户协议")
                .put("content", "请阅读并同意最新的《用户协议》与《隐私政策》后继续。")
                .put("read", "")
                .put("buttons", new JSONArray()
                        .put(new JSONObject().put("name", "同意").put("func", "ok"))
                        .put(new JSONObject().put("name", "不同意").put("func", "cancel")))));
    }

    private GameServer.Reply protocolAgree(GameServer.Request request) throws Exception {
        String uid = request.param("uid");
        String protocol = request.param("protocol");
        if (uid == null || uid.isEmpty() || protocol == null) {
            return GameServer.Reply.json(reply(201, "已记录协议，无关联用户"));
        }
        agreed.put(uid, protocol);
        return GameServer.Reply.json(reply(200, "已同意"));
    }

    /**
     * The adult tag of the session's user, as the anti-addiction server holds it; an unknown state
     * is not an adult.
     */
    private GameServer.Reply isAdult(GameServer.Request request) throws Exception {
        Account account = sessions.get(String.valueOf(request.param("state")));
        if (account == null) {
            return GameServer.Reply.json(reply(201, "未知用户"));
        }
        return GameServer.Reply.json(AntiEndpoints.isAdult(account.uid) ? reply(200, "已成年") : reply(201, "未成年"));
    }

    /**
     * The activation check's stand-in: it never allows.
     */
    private GameServer.Reply activationStatus(GameServer.Request request) throws Exception {
        return GameServer.Reply.json(reply(200, "success")
                .put("allow", false)
                .put("need_check", true)
                .put("config", new JSONObject()
                        .put("content", "本游戏需激活后才能进入。")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "去激活").put("func", "enter")))));
    }

    private GameServer.Reply activationReport(GameServer.Request request) throws Exception {
        return GameServer.Reply.json(reply(403, "未激活"));
    }

    /**
     * The key check's stand-in: it refuses every key, saying why it looked at the request.
     */
    private GameServer.Reply cdkeyCheck(GameServer.Request request) throws Exception {
        String key = request.param("cd_key");
        if (key == null || key.isEmpty()) {
            return GameServer.Reply.json(reply(400, "缺少激活码"));
        }
        if (request.param("sign") == null || request.param("time") == null) {
            return GameServer.Reply.json(reply(401, "签名错误"));
        }
        return GameServer.Reply.json(reply(403, "激活码无效或已被使用"));
    }
}
