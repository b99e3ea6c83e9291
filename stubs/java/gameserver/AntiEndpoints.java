package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the anti-addiction and real-name servers: the heartbeat
 * (apps.game-platform.example/online/heartbeat) and, on m.gameapi.example, the real-name window
 * texts (label-index, keys sdk_smrz_window_v2 and sdk_smrz_window_ok) and the real-name binding
 * (oauth-realname). It is not a copy of those servers: it answers from what it is sent.
 *
 * <p>Users: a user is made known with POST /stub/anti-user (uid, state, and optionally status
 * adult|minor|unverified, limit and played in seconds, sign ok|bad|none, step verify|binding);
 * without a uid, these are what users not made known start with (unverified unless set). The
 * heartbeat adds the duration it is sent to the user's play time and answers by the user's status:
 * an adult 100, an unverified user 201 with a token (the step login waits for) and its step: the
 * real-name notice (verify) or the real-name form (binding), a minor by the time left: 202 with a blocking
 * window when none is left, 201 with the limit window and its countdown when at most 60 s are
 * left, 202 with a warning when at most 600 s are, else 201 with a banner. A request without uid,
 * access token or game key gets 401. Each answer is signed as the SDK checks it: md5 of the body
 * without its "sign" pair followed by the game key's secret ({@link #secretOf}, which the config
 * stand-in hands out as heartbeat.secret); a user's "sign" setting sends a wrong one or none.
 *
 * <p>The account server's adult tag reads the status here ({@link #isAdult}).
 *
 * <p>Real name: the ID number is taken from the request (the SDK sends a key prefix, base64 and
 * "=="), checked by length, birth date and check digit; a good one binds the user (adult or minor
 * by the birth date), a bad one is refused with a message. The real-name page's form binds the same
 * way ({@link #bindRealName}), and the account server's user answer carries the binding.
 */
public class AntiEndpoints implements GameServer.Endpoints {
    private static final String FCM_HOST = "apps.game-platform.example";
    private static final String API_HOST = "m.gameapi.example";

    /** What users not made known start with. */
    private static final User NEW_USER = new User(null);

    private static final class User {
        final String uid;
        volatile String state;
        volatile String status = NEW_USER == null ? "unverified" : NEW_USER.status;
        volatile long limit = NEW_USER == null ? 3600 : NEW_USER.limit;
        volatile long played = NEW_USER == null ? 0 : NEW_USER.played;
        volatile String sign = NEW_USER == null ? "ok" : NEW_USER.sign;
        volatile String step = NEW_USER == null ? "verify" : NEW_USER.step;
        volatile boolean warned;
        /** The real-name binding, as the account server's user answer carries it (0 until bound). */
        volatile int validateState;
        volatile int idcardState;

        User(String uid) {
            this.uid = uid;
        }
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, User> byState = new ConcurrentHashMap<>();

    @Override
    public void register(GameServer.Routes routes) {
        routes.on(FCM_HOST, "/online/heartbeat", this::heartbeat);
        routes.on(API_HOST, "/openapiv2/label-index.html", this::labels);
        routes.on(API_HOST, "/openapiv2/oauth-realname.html", this::realName);
        routes.on(FCM_HOST, "/stub/anti-user", this::setUser);
    }

    /**
     * The heartbeat signing secret of a game key, the same for the config and the heartbeat.
     */
    public static String secretOf(String gameKey) {
        return md5("heartbeat-secret:" + gameKey).substring(0, 16);
    }

    /**
     * Whether the user of that uid is an adult here; the account server's adult tag answers by it.
     */
    static boolean isAdult(String uid) {
        User user = uid == null ? null : users.get(uid);
        return "adult".equals(user == null ? NEW_USER.status : user.status);
    }

    /**
     * The real-name binding of the user of that uid: {validate_state, idcard_state}, 0 when unbound.
     */
    static int[] realNameOf(String uid) {
        User user = uid == null ? null : users.get(uid);
        return user == null ? new int[2] : new int[]{user.validateState, user.idcardState};
    }

    /**
     * Binds a name and ID number to the user of a login state, as oauth-realname does: null when
     * bound, else the reason it is refused. The real-name page's form binds through this.
     */
    static String bindRealName(String state, String name, String id) {
        User user = byState.get(String.valueOf(state));
        if (user == null) {
            return "请重新登录。";
        }
        if (name == null || name.trim().isEmpty()) {
            return "请输入姓名。";
        }
        LocalDate birth = birthOf(id);
        if (birth == null) {
            return "身份证号无效。";
        }
        boolean adult = !LocalDate.now().isBefore(birth.plusYears(18));
        user.status = adult ? "adult" : "minor";
        user.idcardState = adult ? 1 : 2;
        user.validateState = 1;
        return null;
    }

    private GameServer.Reply setUser(GameServer.Request request) throws Exception {
        String uid = request.param("uid");
        User user = uid == null || uid.isEmpty() ? NEW_USER : users.computeIfAbsent(uid, User::new);
        if (request.param("state") != null && user != NEW_USER) {
            user.state = request.param("state");
            byState.put(user.state, user);
        }
        if (request.param("status") != null) {
            user.status = request.param("status");
        }
        if (request.param("limit") != null) {
            user.limit = Long.parseLong(request.param("limit"));
        }
        if (request.param("played") != null) {
            user.played = Long.parseLong(request.param("played"));
        }
        if (request.param("sign") != null) {
            user.sign = request.param("sign");
        }
        if (request.param("step") != null) {
            user.step = request.param("step");
        }
        user.warned = false;
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("uid", uid)
                .put("status", user.status).put("played", user.played));
    }

    private GameServer.Reply heartbeat(GameServer.Request request) throws Exception {
        String uid = request.param("uid");
        String gid = request.param("gid");
        String token = request.param("access_token");
        if (isEmpty(uid) || isEmpty(gid) || isEmpty(token)) {
            return signed(new JSONObject().put("code", 401).put("message", "缺少参数")
                    .put("result", new JSONObject()), gid, "ok");
        }
        User user = users.computeIfAbsent(uid, User::new);
        // the access token is the login session's state, which the real-name binding names
        byState.putIfAbsent(token, user);
        long duration = parseLong(request.param("duration"));
        user.played += Math.max(0, duration);
        JSONObject result = new JSONObject();
        int code;
        if ("adult".equals(user.status)) {
            code = 100;
        } else if ("unverified".equals(user.status)) {
            code = 201;
            // a pending step: the token tells login to wait until the real name is bound
            result.put("token", "t-" + uid + "-" + user.played).put(user.step, verifyWindow());
        } else {
            long left = user.limit - user.played;
            if (left <= 0) {
                code = 202;
                result.put("popup", limitWindow(0).put("blocking", 1));
            } else if (left <= 60) {
                code = 201;
                result.put("popup", limitWindow(left));
            } else if (left <= 600) {
                code = 202;
                result.put("warning", new JSONObject()
                        .put("title", "游戏时长提醒")
                        .put("content", "今日还可游戏 " + (left / 60) + " 分钟。")
                        .put("tip", "未成年人仅可在节假日游戏 1 小时。")
                        .put("buttons", new JSONArray().put(new JSONObject().put("text", "我知道了"))));
                result.put("warning_action", "exit_popup");
            } else {
                code = 201;
                result.put("announcement", new JSONObject()
                        .put("id", "a-" + uid)
                        .put("content", "你已游戏 " + (user.played / 60) + " 分钟，"
                                + "还剩 " + (left / 60) + " 分钟。")
                        .put("link", new JSONObject().put("name", "规则说明").put("url", "jump-to-feedback"))
                        .put("final", new JSONObject().put("time", 5).put("text", "倒计时")));
            }
        }
        return signed(new JSONObject().put("code", code).put("message", "success").put("result", result),
                gid, user.sign);
    }

    private static JSONObject limitWindow(long left) throws Exception {
        return new JSONObject()
                .put("title", left > 0 ? "距离游戏结束还有 %before_start%" : "今日游戏时间已用完")
                .put("content", "未成年人仅可在节假日游戏 1 小时。")
                .put("before_start", left)
                .put("threshold", 30)
                .put("before_start_format", "%min%:%sec%")
                .put("before_threshold_text", "剩余时间")
                .put("after_threshold_text", "即将结束")
                .put("remaining_format", "%before_start%")
                .put("buttons", new JSONArray().put("退出游戏").put("确定"));
    }

    private static JSONObject verifyWindow() throws Exception {
        return new JSONObject()
                .put("title", "实名认证")
                .put("warn_tip", "游客完成实名认证后才能进入游戏。")
                .put("warn_icon", 1)
                .put("tip", "完成实名认证后即可继续游戏。")
                .put("close", new JSONObject().put("url", "close"))
                .put("account", new JSONObject().put("visible", 1).put("name", "切换账号"))
                .put("foreign", new JSONObject().put("name", "境外用户或监护人认证")
                        .put("url", "https://my.gameportal.example/foreign?uid=%s&token=%s&client=%s"))
                .put("link", new JSONObject().put("name", "问题反馈")
                        .put("url", "https://my.4399.com/feedback/?from=anti"))
                .put("review", new JSONObject().put("name", "查看认证进度")
                        .put("detail_url", "https://my.gameportal.example/review?uid=%s&token=%s&client=%s"))
                .put("destroy", new JSONObject().put("name", "信息仅用于实名认证。"));
    }

    private GameServer.Reply labels(GameServer.Request request) throws Exception {
        String key = String.valueOf(request.param("key"));
        JSONObject result;
        switch (key) {
            case "sdk_smrz_window_v2":
                result = new JSONObject()
                        .put("title", "实名认证")
                        .put("tips", "你的信息仅用于实名认证。")
                        .put("label_name", "姓名")
                        .put("label_idcard", "身份证号")
                        .put("input_name_placeholder", "请输入真实姓名")
                        .put("input_idcard_placeholder", "请输入身份证号")
                        .put("err_tips", "")
                        .put("close_button", new JSONObject().put("url", "close"))
                        .put("buttons", new JSONArray().put(new JSONObject().put("text", "提交")))
                        .put("aut_link", new JSONObject().put("name", "境外用户")
                                .put("url", "https://my.gameportal.example/foreign?uid=%s&token=%s&canal=%s"))
                        .put("link", new JSONObject().put("name", "问题反馈")
                                .put("url", "https://my.gameportal.example/feedback/?from=realname"))
                        .put("law_content", new JSONObject().put("content", "根据国家相关法律要求。"));
                break;
            case "sdk_smrz_window_ok":
                result = new JSONObject()
                        .put("title", "未成年账号")
                        .put("under_age_tip", "该身份证属于未成年人，游戏时间将受到限制。")
                        .put("btn_ok", new JSONObject().put("text", "继续游戏"))
                        .put("btn_cancel", new JSONObject().put("text", "修改信息"));
                break;
            default:
                return GameServer.Reply.json(new JSONObject().put("code", 404).put("message", "没有该标签：" + key));
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "success").put("result", result));
    }

    private GameServer.Reply realName(GameServer.Request request) throws Exception {
        User user = byState.get(String.valueOf(request.param("state")));
        if (user == null) {
            return GameServer.Reply.json(new JSONObject().put("code", 403).put("message", "请重新登录。"));
        }
        String refused = bindRealName(request.param("state"),
                decode(request.param("real_name"), "zExv8"), decode(request.param("id_serial"), "UPaGq"));
        if (refused != null) {
            return GameServer.Reply.json(new JSONObject().put("code", 400).put("message", refused));
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "认证成功。")
                .put("result", new JSONObject().put("id_info", new JSONObject()
                        .put("idcard_state", user.idcardState)
                        .put("id_checked_real", true)
                        .put("idcard_editable", false)
                        .put("validateState", user.validateState))));
    }

    /**
     * The birth date of an 18-character ID number whose check character is right; else null.
     */
    static LocalDate birthOf(String id) {
        if (id == null || !id.matches("[1-9]\\d{16}[0-9Xx]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checks = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if (Character.toUpperCase(id.charAt(17)) != checks.charAt(sum % 11)) {
            return null;
        }
        try {
            return LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value the SDK sends: a key prefix, the base64 of the text (with line breaks) and "==".
     */
    private static String decode(String value, String prefix) {
        if (value == null || !value.startsWith(prefix)) {
            return "";
        }
        String b64 = value.substring(prefix.length()).replaceAll("\\s", "");
        if (b64.endsWith("==")) {
            b64 = b64.substring(0, b64.length() - 2);
        }
        try {
            return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The body text, with the sign the SDK expects (or a wrong one, or none) as its last pair.
     */
    private static GameServer.Reply signed(JSONObject json, String gid, String mode) {
        String body = json.toString();
        if ("none".equals(mode)) {
            return json(body);
        }
        String sign = md5(body + secretOf(gid == null ? "" : gid));
        if ("bad".equals(mode)) {
            sign = md5(sign);
        }
        String text = body.substring(0, body.length() - 1) + ",\"sign\":\"" + sign + "\"}";
        return json(text);
    }

    private static GameServer.Reply json(String text) {
        return GameServer.Reply.bytes(200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
