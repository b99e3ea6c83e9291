package gameserver;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in endpoint for the SDK's web pages: a plain HTML page whose title is the request's "title"
 * param (default "页面"). The real-name step's page (step=idcard) is a form instead: name and ID
 * number, posted back with the login state of its link, which binds that state's user as the
 * real-name server does ({@link AntiEndpoints#bindRealName}); a refused binding shows why on the page.
 */
public class UiEndpoints implements GameServer.Endpoints {

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("/m4399/page.html", request -> {
            if ("idcard".equals(request.param("step"))) {
                return realNamePage(request);
            }
            String title = request.param("title") != null ? request.param("title") : "页面";
            return page(200, title, escape(title));
        });
    }

    private static GameServer.Reply realNamePage(GameServer.Request request) {
        if (!"POST".equals(request.method)) {
            return page(200, "实名认证", "<form method=\"post\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + escape(request.param("state")) + "\"/>"
                    + "<input name=\"real_name\"/><input name=\"id_number\"/><button>提交</button></form>");
        }
        String refused = AntiEndpoints.bindRealName(request.param("state"), request.param("real_name"),
                request.param("id_number"));
        return refused == null ? page(200, "实名认证", "认证成功") : page(400, "实名认证", escape(refused));
    }

    private static GameServer.Reply page(int status, String title, String body) {
        String html = "<html><head><title>" + escape(title) + "</title></head><body>" + body + "</body></html>";
        return GameServer.Reply.bytes(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
