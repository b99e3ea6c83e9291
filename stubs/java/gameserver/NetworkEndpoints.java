package gameserver;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in endpoints for the SDK's network layer, on every host: an echo of the request and an
 * image drawn to the request's size and colour.
 */
public class NetworkEndpoints implements GameServer.Endpoints {

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("/echo", NetworkEndpoints::echo);
        routes.on("/image", NetworkEndpoints::image);
    }

    /**
     * Answers {"code", "message", "result": the request}; code and message are the request's own
     * "code" and "message" params when it gives them, else 200 and "success".
     */
    static GameServer.Reply echo(GameServer.Request request) throws Exception {
        JSONObject result = new JSONObject()
                .put("method", request.method)
                .put("host", request.host)
                .put("path", request.path)
                .put("params", new JSONObject(request.params()))
                .put("user_agent", request.header("User-Agent"));
        String code = request.param("code");
        String message = request.param("message");
        return GameServer.Reply.json(new JSONObject()
                .put("code", code != null ? Integer.parseInt(code) : 200)
                .put("message", message != null ? message : "success")
                .put("result", result));
    }

    /**
     * A PNG of "w" x "h" pixels (default 8 x 8, at most 1024) in the colour "color" (hex RGB,
     * default 3366cc).
     */
    static GameServer.Reply image(GameServer.Request request) throws Exception {
        int width = size(request.param("w"));
        int height = size(request.param("h"));
        String color = request.param("color");
        int rgb = Integer.parseInt(color != null ? color : "3366cc", 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return GameServer.Reply.bytes(200, "image/png", png.toByteArray());
    }

    private static int size(String value) {
        int size = value != null ? Integer.parseInt(value) : 8;
        return Math.max(1, Math.min(1024, size));
    }
}
