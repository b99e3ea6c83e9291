package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The verification servers' stand-in: jigsaw and click captchas (an image made per request, a
 * check that takes the right answer within a tolerance), the SMS code (a graphic code, then a
 * 6-digit code it remembers per phone), the authentication drawer's config (flex-index) and the
 * face service (a verification per request, then its uploaded outcome).
 *
 * <p>Login verification: POST /stub/login-verify (type: 0 captcha by its url, 1 SMS, 2 web captcha,
 * 3 notice with content/button/func) makes the login callback answer code 103 until its "captcha"
 * carries a pass this server gave (a captcha token, the web captcha's rid, a validated SMS code).
 *
 * <p>"/stub/..." paths stand for what a person sees: the answer of a captcha image, the SMS on the
 * phone; "/stub/auth-status" sets what flex-index says of a user.
 */
public class VerifyEndpoints implements GameServer.Endpoints {
    private static final String CAPTCHA_HOST = "m.gameapi.example";
    private static final String SDK_HOST = "m.sdk-api.example";
    /** Width and height of the captcha images, in the units the client answers in. */
    private static final int W = 544;
    private static final int H = 306;
    private static final int BLOCK = 68;
    private static final int SLIDE_TOLERANCE = 8;
    private static final int CLICK_TOLERANCE = 24;

    private final SecureRandom random = new SecureRandom();
    /** Captcha id: the jigsaw x, "x,y;x,y;..." of the click points, or the graphic code. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> authStatus = new ConcurrentHashMap<>();
    private final Map<String, String> faceIds = new ConcurrentHashMap<>();
    /** What the next logins must pass ("type", "url", "content", "button", "func"); null: none. */
    private static volatile JSONObject loginVerify;
    /** Captcha tokens and validated "phone:code" pairs not yet used by a login. */
    private static final Map<String, Boolean> passes = new ConcurrentHashMap<>();
    /** The captcha made last (what the person's screen shows). */
    private volatile String lastCaptchaId;

    @Override
    public void register(GameServer.Routes routes) {
        routes.on(CAPTCHA_HOST, "/captcha/jigsaw-get.html", this::jigsaw);
        routes.on(CAPTCHA_HOST, "/captcha/jigsaw-check.html", this::jigsawCheck);
        routes.on(CAPTCHA_HOST, "/captcha/click-get.html", this::click);
        routes.on(CAPTCHA_HOST, "/captcha/click-check.html", this::clickCheck);
        routes.on(CAPTCHA_HOST, "/captcha/sm.html", request -> {
            // The web captcha's page: the request id its script hands the SDK when it passes.
            String rid = newId();
            passes.put("sm:" + rid, true);
            return GameServer.Reply.bytes(200, "text/html; charset=UTF-8",
                    ("<html><body data-rid=\"" + rid + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        routes.on(CAPTCHA_HOST, "/openapiv2/oauth-captcha.html", this::graphicCode);
        routes.on(CAPTCHA_HOST, "/openapiv2/oauth-smPhoneSms.html", this::sendSms);
        routes.on(CAPTCHA_HOST, "/stub/captcha-answer", request ->
                GameServer.Reply.text(200, String.valueOf(answers.get(request.param("captchaId") == null
                        ? lastCaptchaId : request.param("captchaId")))));
        routes.on(SDK_HOST, "/openapiv2/label-index.html", this::labels);
        routes.on(SDK_HOST, "/openapiv2/oauth-captcha.html", this::smsStart);
        routes.on(SDK_HOST, "/openapiv2/oauth-doPhoneValidate.html", this::smsValidate);
        routes.on(SDK_HOST, "/stub/sms", request ->
                GameServer.Reply.text(200, String.valueOf(smsCodes.get(request.param("phone")))));
        routes.on("m.api.example", "/openapiv2/flex-index.html", this::flexIndex);
        routes.on("m.api.example", "/stub/auth-status", request -> {
            authStatus.put(String.valueOf(request.param("state")), new JSONObject(request.bodyString()));
            return GameServer.Reply.json(reply(200, "success"));
        });
        routes.on("service.vendor-api.example", "/facedetector/index.html", this::faceDetector);
        routes.on("m.4399api.com", "/stub/login-verify", request -> {
            loginVerify = request.param("type") == null ? null : new JSONObject(request.params());
            return GameServer.Reply.json(reply(200, "success"));
        });
        routes.on("service.vendor-api.example", "/facedetector/popup.html", this::facePopup);
    }

    /**
     * The login callback's verification step: null when the login may go on (no verification is
     * set, or "captcha" carries a pass this server gave and no login used yet), else the code-103
     * answer naming the verification to pass.
     */
    static JSONObject loginVerification(GameServer.Request request) throws Exception {
        JSONObject verify = loginVerify;
        if (verify == null) {
            return null;
        }
        String captcha = request.param("captcha");
        if (captcha != null) {
            JSONObject params = new JSONObject(captcha);
            String pass = params.has("v_token") ? params.optString("v_token")
                    : params.has("rid") ? "sm:" + params.optString("rid")
                    : params.optString("phone") + ":" + params.optString("sms_code");
            if (passes.remove(pass) != null) {
                return null;
            }
        }
        JSONObject answer = reply(103, "请完成安全验证")
                .put("type", verify.optInt("type"))
                .put("url", verify.optString("url"));
        if (verify.has("content")) {
            answer.put("config", new JSONObject().put("content", verify.optString("content"))
                    .put("buttons", new JSONArray().put(new JSONObject()
                            .put("name", verify.optString("button")).put("func", verify.optString("func")))));
        }
        return answer;
    }

    private static JSONObject reply(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String newCaptchaId() {
        lastCaptchaId = newId();
        return lastCaptchaId;
    }

    private static String png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private BufferedImage background(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x4a90d9));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x7ed321));
        for (int i = 0; i < 6; i++) {
            g.fillOval(random.nextInt(width), random.nextInt(height), 40, 40);
        }
        g.dispose();
        return image;
    }

    /** Segments a-g of each digit, as a seven-segment display lights them. */
    private static final String[] SEGMENTS = {
            "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};

    /**
     * Draws a digit with bars (no font needed on a headless machine).
     */
    private static void drawDigit(Graphics2D g, int digit, int x, int y, int w, int h) {
        int t = Math.max(2, w / 5);
        int half = h / 2;
        String on = SEGMENTS[digit];
        if (on.indexOf('a') >= 0) g.fillRect(x, y, w, t);
        if (on.indexOf('b') >= 0) g.fillRect(x + w - t, y, t, half);
        if (on.indexOf('c') >= 0) g.fillRect(x + w - t, y + half, t, half);
        if (on.indexOf('d') >= 0) g.fillRect(x, y + h - t, w, t);
        if (on.indexOf('e') >= 0) g.fillRect(x, y + half, t, half);
        if (on.indexOf('f') >= 0) g.fillRect(x, y, t, half);
        if (on.indexOf('g') >= 0) g.fillRect(x, y + half - t / 2, w, t);
    }

    /**
     * A jigsaw: "img" holds the background with the hole in its top third, "img2" the piece.
     */
    private GameServer.Reply jigsaw(GameServer.Request request) throws Exception {
        int x = W / 4 + random.nextInt(W / 2);
        BufferedImage bg = background(W, H);
        BufferedImage img = new BufferedImage(W, H * 3, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(bg, 0, 0, null);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(x, H / 3, BLOCK, BLOCK);
        g.dispose();
        BufferedImage piece = new BufferedImage(BLOCK, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D p = piece.createGraphics();
        p.drawImage(bg.getSubimage(x, H / 3, BLOCK, BLOCK), 0, H / 3, null);
        p.dispose();
        String id = newCaptchaId();
        answers.put(id, String.valueOf(x));
        return GameServer.Reply.json(reply(100, "success")
                .put("img", png(img)).put("img2", png(piece)).put("captchaId", id));
    }

    /**
     * "v" is {"x":n} encrypted as the client does (AES/CBC/PKCS5, key MD5 of the key text its code
     * names, the IV its code names), Base64. A captcha is checked once.
     */
    private GameServer.Reply jigsawCheck(GameServer.Request request) throws Exception {
        String answer = answers.remove(String.valueOf(request.param("captchaId")));
        if (answer == null) {
            return GameServer.Reply.json(reply(404, "验证码已过期"));
        }
        int x;
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_CAPTCHA_AES_KEY".getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec("79c83220d9974edf".getBytes(StandardCharsets.UTF_8)));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(String.valueOf(request.param("v"))));
            x = new JSONObject(new String(plain, StandardCharsets.UTF_8)).getInt("x");
        } catch (Exception e) {
            return GameServer.Reply.json(reply(400, "验证失败"));
        }
        if (Math.abs(x - Integer.parseInt(answer)) > SLIDE_TOLERANCE) {
            return GameServer.Reply.json(reply(400, "验证失败"));
        }
        String token = "jigsaw-" + newId();
        passes.put(token, true);
        return GameServer.Reply.json(reply(100, "success").put("token", token));
    }

    /**
     * A click captcha: four numbered points to tap in order.
     */
    private GameServer.Reply click(GameServer.Request request) throws Exception {
        BufferedImage img = background(W, H);
        Graphics2D g = img.createGraphics();
        StringBuilder points = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            int x = 40 + (i - 1) * 120 + random.nextInt(60);
            int y = 40 + random.nextInt(H - 80);
            g.setColor(Color.WHITE);
            g.fillOval(x - 16, y - 16, 32, 32);
            g.setColor(Color.BLACK);
            drawDigit(g, i, x - 5, y - 9, 10, 18);
            points.append(x).append(',').append(y).append(';');
        }
        g.dispose();
        String id = newCaptchaId();
        answers.put(id, points.toString());
        return GameServer.Reply.json(reply(100, "success")
                .put("img", png(img)).put("captchaId", id).put("text", "1 2 3 4"));
    }

    /**
     * "v" is {"w":544,"h":306,"c":[{"x":..,"y":..} x4]}; each tap must be near its point, in order.
     */
    private GameServer.Reply clickCheck(GameServer.Request request) throws Exception {
        String answer = answers.remove(String.valueOf(request.param("captchaId")));
        if (answer == null) {
            return GameServer.Reply.json(reply(404, "验证码已过期"));
        }
        JSONObject v = new JSONObject(String.valueOf(request.param("v")));
        JSONArray taps = v.getJSONArray("c");
        String[] points = answer.split(";");
        boolean ok = taps.length() == points.length;
        for (int i = 0; ok && i < points.length; i++) {
            String[] p = points[i].split(",");
            JSONObject tap = taps.getJSONObject(i);
            int x = tap.getInt("x") * W / v.optInt("w", W);
            int y = tap.getInt("y") * H / v.optInt("h", H);
            ok = Math.abs(x - Integer.parseInt(p[0])) <= CLICK_TOLERANCE
                    && Math.abs(y - Integer.parseInt(p[1])) <= CLICK_TOLERANCE;
        }
        String token = "click-" + newId();
        if (ok) {
            passes.put(token, true);
        }
        return GameServer.Reply.json(ok ? reply(100, "success").put("token", token) : reply(400, "验证失败"));
    }

    private GameServer.Reply labels(GameServer.Request request) throws Exception {
        String key = String.valueOf(request.param("key"));
        String tips;
        if ("sdk_captcha_captcha".equals(key)) {
            tips = "请完成安全验证";
        } else if ("sdk_captcha_sms".equals(key)) {
            tips = "为了账号安全，请验证手机号";
        } else {
            return GameServer.Reply.json(reply(404, "没有该标签：" + key));
        }
        return GameServer.Reply.json(reply(200, "success").put("result", new JSONObject().put("tips", tips)));
    }

    /**
     * The client's phone: "TiXOU" + Base64(phone) + "==".
     */
    private static String phone(GameServer.Request request) {
        String value = String.valueOf(request.param("phone"));
        if (!value.startsWith("TiXOU") || !value.endsWith("==")) {
            return "";
        }
        String encoded = value.substring(5, value.length() - 2).trim();
        try {
            return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private GameServer.Reply smsStart(GameServer.Request request) throws Exception {
        if (phone(request).isEmpty()) {
            return GameServer.Reply.json(reply(400, "缺少手机号").put("result", new JSONObject()
                    .put("config", new JSONObject().put("content", "请填写手机号")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "确定").put("func", "close"))))));
        }
        return GameServer.Reply.json(reply(200, "需要图形验证码"));
    }

    private GameServer.Reply graphicCode(GameServer.Request request) throws Exception {
        String code = String.format("%04d", random.nextInt(10000));
        BufferedImage img = background(160, 60);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        for (int i = 0; i < code.length(); i++) {
            drawDigit(g, code.charAt(i) - '0', 30 + i * 26, 15, 16, 30);
        }
        g.dispose();
        String id = newCaptchaId();
        answers.put(id, code);
        return GameServer.Reply.json(reply(200, "success")
                .put("result", new JSONObject().put("captcha_id", id).put("image", png(img))));
    }

    /**
     * Checks the graphic code, then sends (remembers) a 6-digit code for a mainland mobile number.
     */
    private GameServer.Reply sendSms(GameServer.Request request) throws Exception {
        String code = answers.remove(String.valueOf(request.param("captcha_id")));
        if (code == null || !code.equals(request.param("captcha_code"))) {
            return GameServer.Reply.json(reply(400, "图形验证码错误"));
        }
        String phone = phone(request);
        if (!phone.matches("1[3-9]\\d{9}")) {
            return GameServer.Reply.json(reply(10211, "手机号格式错误"));
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return GameServer.Reply.json(reply(200, "短信已发送"));
    }

    private GameServer.Reply smsValidate(GameServer.Request request) throws Exception {
        String phone = phone(request);
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(request.param("sms_code"))) {
            return GameServer.Reply.json(reply(400, "短信验证码错误"));
        }
        smsCodes.remove(phone);
        passes.put(phone + ":" + code, true);
        return GameServer.Reply.json(reply(200, "验证成功"));
    }

    /**
     * The drawer's config for a user (by state): what "/stub/auth-status" set for it (a JSON body
     * with "status" and optionally "type": phone, idcard or both), else unverified with a phone step.
     * Each step's page link carries the state, which the real-name page's form binds.
     */
    private GameServer.Reply flexIndex(GameServer.Request request) throws Exception {
        String state = request.param("state");
        if (state == null || state.isEmpty()) {
            return GameServer.Reply.json(reply(401, "未登录"));
        }
        JSONObject set = authStatus.get(state);
        int status = set == null ? 0 : set.optInt("status");
        String type = set == null ? "phone" : set.optString("type", "phone");
        JSONArray links = new JSONArray();
        for (String t : type.split(",")) {
            links.put(new JSONObject().put("type", t)
                    .put("value", "https://m.api.example/m4399/page.html?step=" + t + "&state=" + state));
        }
        JSONObject config = new JSONObject()
                .put("title", "账号认证")
                .put("content", "为了账号安全，请完成认证")
                .put("tips", "认证信息仅用于账号安全")
                .put("btn_skip", new JSONObject().put("name", "跳过").put("func", "skip"))
                .put("btn_x", new JSONObject().put("name", "关闭").put("func", "close"))
                .put("buttons", new JSONArray().put(new JSONObject()
                        .put("name", status == 2 ? "关闭" : "去认证")
                        .put("func", status == 2 ? "close" : "auth")
                        .put("url", links)));
        return GameServer.Reply.json(reply(200, "success")
                .put("result", new JSONObject().put("status", status).put("config", config)));
    }

    /** The popup that follows a face verification outcome: its buttons depend on the outcome sent. */
    private GameServer.Reply facePopup(GameServer.Request request) throws Exception {
        String type = request.param("type");
        if (type == null || request.param("scene") == null) {
            return GameServer.Reply.json(reply(400, "缺少参数"));
        }
        boolean passed = "success".equals(type);
        return GameServer.Reply.json(reply(200, "success").put("result", new JSONObject()
                .put("title", passed ? "认证成功" : "认证未通过")
                .put("content", "认证结果：" + type)
                .put("primary", new JSONObject().put("text", passed ? "确定" : "重新认证")
                        .put("action", passed ? "fv_exit_popup" : "face_detect").put("value", ""))
                .put("secondary", new JSONObject().put("text", "切换账号").put("action", "switch_account"))
                .put("close", new JSONObject().put("action", "fv_exit_popup"))
                .put("service", new JSONObject().put("url", "https://service.vendor-api.example/facedetector/service.html"))));
    }

    /**
     * Without a "faceId": a new verification for the uid. With one it issued: the uploaded outcome
     * ("isSuccess"), answered with code 201; a face id counts once.
     */
    private GameServer.Reply faceDetector(GameServer.Request request) throws Exception {
        String uid = request.param("uid");
        if (uid == null || uid.isEmpty() || request.param("appid") == null || request.param("appid").isEmpty()) {
            return GameServer.Reply.json(reply(400, "缺少参数"));
        }
        String faceId = request.param("faceId");
        if (faceId == null) {
            faceId = "face-" + newId();
            faceIds.put(faceId, uid);
            String nonce = newId();
            byte[] sign = MessageDigest.getInstance("SHA-1")
                    .digest((faceId + uid + nonce).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sign) {
                hex.append(String.format("%02x", b));
            }
            return GameServer.Reply.json(reply(200, "success").put("result", new JSONObject()
                    .put("faceId", faceId)
                    .put("agreementNo", String.valueOf(request.param("orderNo")))
                    .put("openApiAppId", request.param("appid"))
                    .put("openApiAppVersion", "1.0.0")
                    .put("openApiNonce", nonce)
                    .put("openApiUserId", uid)
                    .put("openApiSign", hex.toString())
                    .put("verifyMode", "GRADE")
                    .put("keyLicence", "licence-" + request.param("appid"))));
        }
        if (!uid.equals(faceIds.remove(faceId))) {
            return GameServer.Reply.json(reply(403, "无效的认证"));
        }
        int success = "1".equals(request.param("isSuccess")) ? 1 : 0;
        return GameServer.Reply.json(reply(201, success == 1 ? "认证成功" : "认证失败")
                .put("result", new JSONObject().put("isSuccess", success)));
    }
}
