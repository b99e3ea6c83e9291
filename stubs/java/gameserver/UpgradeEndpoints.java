package gameserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in endpoints of the upgrade server: the upgrade check (check-upgrade.html) and the files
 * it offers, the new version's full apk and, for an installed build the server knows (by its
 * md5), an xdelta3 patch (VCDIFF, RFC 3284) from that build to the new one, each with its md5.
 *
 * <p>A release is published with POST /upgrade/publish (the release console of the real server):
 * version_code, version_name, applog, is_compel (default 0), package, apk (base64), base (base64,
 * optional: an older build that gets a patch), game_box_only, game_box_show, alt_url, and damage=1
 * to serve the files with one byte changed (a transfer that corrupts them). Without a release, or
 * for a client whose versioncode is not older, the check answers 610 (no newer version).
 *
 * <p>It also serves the game box's package that the remote config names
 * (https://m.4399api.com/gamebox.apk): a small zip made for each request, holding a manifest that
 * names the game box's package and the file asked for.
 */
public class UpgradeEndpoints implements GameServer.Endpoints {
    private static final String FILES = "/upgrade/files/";
    /**
     * Files go out in pieces with a pause after each, as over a slow network, so that a download
     * takes a while.
     */
    private static final int PACE_BYTES = 16 * 1024;
    private static final long PACE_MILLIS = 50;

    private volatile Map<String, String> release;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The md5 of each build that has a patch to the release, and the patch's file name.
     */
    private final Map<String, String> patches = new ConcurrentHashMap<>();
    private volatile boolean damage;
    private GameServer.Routes routes;

    @Override
    public void register(GameServer.Routes routes) {
        this.routes = routes;
        routes.on("/upgrade/publish", this::publish);
        routes.on("/openapiv2/check-upgrade.html", this::check);
        routes.on("m.4399api.com", "/gamebox.apk", this::gameBox);
    }

    /**
     * The game box's package: a zip with an AndroidManifest.xml naming com.m4399.gamecenter and
     * the path it was asked for.
     */
    private GameServer.Reply gameBox(GameServer.Request request) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.m4399.gamecenter\" file=\"" + request.path + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return GameServer.Reply.bytes(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    private GameServer.Reply publish(GameServer.Request request) throws Exception {
        Map<String, String> params = new HashMap<>(request.params());
        byte[] apk = Base64.getDecoder().decode(params.remove("apk"));
        String base = params.remove("base");
        String id = params.get("version_code");
        files.clear();
        patches.clear();
        files.put(id + ".apk", apk);
        params.put("md5_file", md5(apk));
        params.put("size_byte", String.valueOf(apk.length));
        if (base != null) {
            byte[] old = Base64.getDecoder().decode(base);
            String name = id + "-" + md5(old) + ".patch";
            files.put(name, Vcdiff.encode(old, apk));
            patches.put(md5(old), name);
        }
        for (String name : files.keySet()) {
            routes.on(FILES + name, this::file);
        }
        damage = "1".equals(params.get("damage"));
        release = params;
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "published"));
    }

    /**
     * Answers 200 with the release when the client's versioncode is older; with the md5 of the
     * client's installed apk ("md5File") it also offers the patch from that build, if it has one.
     */
    private GameServer.Reply check(GameServer.Request request) throws Exception {
        Map<String, String> current = release;
        int clientVersion = Integer.parseInt(request.param("versioncode"));
        if (current == null || Integer.parseInt(current.get("version_code")) <= clientVersion) {
            return GameServer.Reply.json(new JSONObject().put("code", 610).put("message", "已是最新版本"));
        }
        String id = current.get("version_code");
        String url = "http://" + request.host + FILES;
        long size = Long.parseLong(current.get("size_byte"));
        JSONObject result = new JSONObject()
                .put("id", id)
                .put("version", current.get("version_name"))
                .put("versioncode", Integer.parseInt(id))
                .put("dateline", System.currentTimeMillis() / 1000)
                .put("is_compel", current.containsKey("is_compel") ? current.get("is_compel") : "0")
                .put("applog", current.getOrDefault("applog", ""))
                .put("packag", current.getOrDefault("package", ""))
                .put("md5_file", current.get("md5_file"))
                .put("size", megabytes(size))
                .put("size_byte", size)
                .put("downurl", url + id + ".apk");
        String patch = request.param("md5File") == null ? null : patches.get(request.param("md5File"));
        if (patch != null) {
            byte[] bytes = files.get(patch);
            result.put("patch", url + patch)
                    .put("patchSize", megabytes(bytes.length))
                    .put("patchSizeByte", bytes.length)
                    .put("patchMd5", md5(bytes));
        }
        if (current.containsKey("game_box_only") || current.containsKey("alt_url")) {
            result.put("config", new JSONObject()
                    .put("alt_url", current.getOrDefault("alt_url", ""))
                    .put("game_box_only", Integer.parseInt(current.getOrDefault("game_box_only", "0")))
                    .put("game_box_show", Integer.parseInt(current.getOrDefault("game_box_show", "0"))));
        }
        return GameServer.Reply.json(new JSONObject().put("code", 200).put("message", "success")
                .put("result", result));
    }

    /**
     * Serves /upgrade/files/NAME.
     */
    private GameServer.Reply file(GameServer.Request request) {
        String name = request.path.substring(FILES.length());
        byte[] bytes = files.get(name);
        if (bytes == null) {
            return GameServer.Reply.text(404, "no file " + name);
        }
        if (damage) {
            bytes = bytes.clone();
            bytes[bytes.length / 2] ^= 0x5A;
        }
        return GameServer.Reply.bytes(200, "application/octet-stream", bytes)
                .paced(PACE_BYTES, PACE_MILLIS);
    }

    private static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1fM", bytes / 1048576f);
    }

    static String md5(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Makes VCDIFF deltas as xdelta3 writes them without secondary compression: windows of at
     * most 1 MiB of the target, each copying from the whole source (blocks of 32 bytes found by
     * hash and grown both ways) or adding literal bytes, with its Adler-32 checksum.
     */
    static final class Vcdiff {
        private static final int BLOCK = 32;
        private static final int WINDOW = 1 << 20;

        static byte[] encode(byte[] source, byte[] target) {
            Map<Long, Integer> index = new HashMap<>();
            for (int i = 0; i + BLOCK <= source.length; i += BLOCK) {
                index.putIfAbsent(hash(source, i), i);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0xD6);
            out.write(0xC3);
            out.write(0xC4);
            out.write(0);
            out.write(0); // no header extensions
            for (int w = 0; w < target.length || w == 0; w += WINDOW) {
                window(out, index, source, target, w, Math.min(target.length, w + WINDOW));
            }
            return out.toByteArray();
        }

        private static void window(ByteArrayOutputStream out, Map<Long, Integer> index,
                                   byte[] source, byte[] target, int begin, int limit) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream inst = new ByteArrayOutputStream();
            ByteArrayOutputStream addr = new ByteArrayOutputStream();
            int literal = begin;
            int t = begin;
            while (t + BLOCK <= limit) {
                Integer s = index.get(hash(target, t));
                if (s == null || !same(source, s, target, t)) {
                    t++;
                    continue;
                }
                int from = t;
                int start = s;
                while (from > literal && start > 0 && source[start - 1] == target[from - 1]) {
                    from--;
                    start--;
                }
                int end = t + BLOCK;
                for (int e = s + BLOCK; end < limit && e < source.length && source[e] == target[end]; e++) {
                    end++;
                }
                if (from > literal) {
                    inst.write(1); // ADD, size follows
                    varint(inst, from - literal);
                    data.write(target, literal, from - literal);
                }
                inst.write(19); // COPY in mode VCD_SELF, size follows
                varint(inst, end - from);
                varint(addr, start);
                literal = end;
                t = end;
            }
            if (limit > literal) {
                inst.write(1);
                varint(inst, limit - literal);
                data.write(target, literal, limit - literal);
            }

            ByteArrayOutputStream delta = new ByteArrayOutputStream();
            varint(delta, limit - begin);
            delta.write(0); // no secondary compression
            varint(delta, data.size());
            varint(delta, inst.size());
            varint(delta, addr.size());
            Adler32 adler = new Adler32();
            adler.update(target, begin, limit - begin);
            for (int shift = 24; shift >= 0; shift -= 8) {
                delta.write((int) (adler.getValue() >>> shift));
            }
            delta.write(data.toByteArray(), 0, data.size());
            delta.write(inst.toByteArray(), 0, inst.size());
            delta.write(addr.toByteArray(), 0, addr.size());

            out.write(0x01 | 0x04); // VCD_SOURCE | VCD_ADLER32
            varint(out, source.length);
            varint(out, 0);
            varint(out, delta.size());
            out.write(delta.toByteArray(), 0, delta.size());
        }

        private static long hash(byte[] bytes, int offset) {
            long h = 1125899906842597L;
            for (int i = 0; i < BLOCK; i++) {
                h = 31 * h + bytes[offset + i];
            }
            return h;
        }

        private static boolean same(byte[] source, int s, byte[] target, int t) {
            for (int i = 0; i < BLOCK; i++) {
                if (source[s + i] != target[t + i]) {
                    return false;
                }
            }
            return true;
        }

        private static void varint(ByteArrayOutputStream out, long value) {
            int n = 1;
            while ((value >>> (7 * n)) != 0) {
                n++;
            }
            for (int i = n - 1; i >= 0; i--) {
                int b = (int) ((value >>> (7 * i)) & 0x7F);
                out.write(i > 0 ? b | 0x80 : b);
            }
        }
    }
}
