package gameserver;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in endpoint of the video editor's library check (abiLoad-get.html): it offers a library file
 * for the asked ABI type, served here, with its md5. It holds no signing key, so the answer's sign
 * is empty and the SDK's signature check refuses it.
 */
public class VideoEndpoints implements GameServer.Endpoints {
    private static final String LIBRARY = "/openapiv2/ffmpeg-lib.so";

    @Override
    public void register(GameServer.Routes routes) {
        routes.on("api.example", "/openapiv2/abiLoad-get.html", this::check);
        routes.on("api.example", LIBRARY, request -> GameServer.Reply.bytes(200,
                "application/octet-stream", library(request.param("type"))));
    }

    private GameServer.Reply check(GameServer.Request request) throws Exception {
        String type = request.param("type");
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(library(type))));
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("result", new JSONObject()
                .put("md5", md5).put("url", "https://api.example" + LIBRARY + "?type=" + type)
                .put("isUpgrade", md5.equals(request.param("md5")) ? 0 : 1)
                .put("time", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "")));
    }

    private static byte[] library(String type) {
        return ("library stand-in, abi type " + type).getBytes(StandardCharsets.UTF_8);
    }
}
