package gameserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in endpoints for the user center: its entry page, the complaint and feedback
 * pages with the latest message of each user, and customer service's question page. Each page
 * answers with what the request names (game key, type, state).
 */
public class UserCenterEndpoints implements GameServer.Endpoints {
    /**
     * Each user's (state's) latest complaint message id, made on first ask and kept while it runs.
     */
    private final Map<String, String> latest = new ConcurrentHashMap<>();

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("m.api.example", "/openapiv2/user-center.html", request ->
                page("用户中心 " + or(request.param("game_key"), "")));
        routes.on("api.example", "/openapiv2/complaint-latest.html", request -> {
            String state = request.param("state");
            if (state == null || state.isEmpty()) {
                return GameServer.Reply.json(new JSONObject().put("code", 401).put("message", "未登录"));
            }
            String id = latest.computeIfAbsent(state, s -> "msg-" + Integer.toHexString(s.hashCode()));
            return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "success")
                    .put("result", new JSONObject().put("id", id)));
        });
        routes.on("gateway.example", "/openapiv2/game-geturl.html", request -> {
            String type = request.param("type");
            if (type == null || type.isEmpty()) {
                return GameServer.Reply.json(new JSONObject().put("code", 400).put("message", "缺少 type"));
            }
            return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "success")
                    .put("result", new JSONObject().put("title", "问题反馈")
                            .put("url", "https://m.api.example/openapiv2/complaint.html?type=" + type)));
        });
        routes.on("m.api.example", "/openapiv2/complaint.html", request ->
                page("问题反馈 " + or(request.param("type"), "")));
        routes.on("m.sdkapi.example", "/openapiv2/customer.html", request -> page("在线客服"));
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static GameServer.Reply page(String title) {
        String safe = title.replace("<", "&lt;");
        String html = "<html><head><title>" + safe + "</title></head><body>" + safe + "</body></html>";
        return GameServer.Reply.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
