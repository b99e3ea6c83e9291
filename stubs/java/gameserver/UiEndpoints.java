package gameserver;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in endpoint for the SDK's web pages: a plain HTML page whose title is the request's "title"
 * param (default "页面").
 */
public class UiEndpoints implements GameServer.Endpoints {

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("/m4399/page.html", request -> {
            String title = request.param("title") != null ? request.param("title") : "页面";
            String html = "<html><head><title>" + title.replace("<", "&lt;") + "</title></head><body>"
                    + title.replace("<", "&lt;") + "</body></html>";
            return GameServer.Reply.bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }
}
