package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in endpoints for the image popups a login brings. None are there until POST /stub/popups
 * sets count=N: then a logged-in state (param "state") gets N popups, each with an image on this
 * server (/stub/popup.png, the PNG of NetworkEndpoints' /image, n * 10 pixels wide and 20 high)
 * and a tap action that copies "POPUP&lt;n&gt;".
 */
public class PopupEndpoints implements GameServer.Endpoints {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("api.example", "/openapiv2/popup-list.html", this::popups);
        routes.on("api.example", "/stub/popup.png", NetworkEndpoints::image);
        routes.on("/stub/popups", request -> {
            count.set(Integer.parseInt(request.param("count")));
            return GameServer.Reply.json(new JSONObject().put("code", 200).put("count", count.get()));
        });
    }

    private GameServer.Reply popups(GameServer.Request request) throws Exception {
        String state = request.param("state");
        if (state == null || state.isEmpty() || count.get() == 0) {
            return GameServer.Reply.json(new JSONObject().put("code", 404).put("message", "暂无弹窗"));
        }
        JSONArray popups = new JSONArray();
        for (int i = 1; i <= count.get(); i++) {
            popups.put(new JSONObject().put("id", "p" + i)
                    .put("image", "https://api.example/stub/popup.png?w=" + (10 * i) + "&h=20")
                    .put("config", new JSONObject().put("action", "link").put("value", "copy:POPUP" + i)));
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("popups", popups)));
    }
}
