package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AbsDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import model.Result;

/**
 * The image popups waiting to be shown, head first, and the decoded images of their files.
 */
public class PopupQueue {
    static final List<Item> items = new ArrayList<>();
    static final ImageCache cache = new ImageCache();

    /**
     * After a login: the server's image popups for the user. Each image is kept in the cache
     * directory; then ImagePopupDialog shows them one at a time on the current activity. A popup
     * already waiting is not queued again.
     */
    public static void load() {
        HttpRequest.post().url("https://api.example/openapiv2/popup-list.html")
                .addBodyParams(DeviceManager.getInstance().getParamsMap()
                        .with("state", DeviceManager.getInstance().getUser().state))
                .sendAs(PopupList.class, new Callback<PopupList>() {
                    @Override
                    public void onResult(Result<PopupList> result) {
                        if (result.isSuccess()) {
                            fetchImages(result.getData().popups, 0);
                        }
                    }
                });
    }

    private static void fetchImages(final List<Item> popups, final int index) {
        if (index == popups.size()) {
            show(popups);
            return;
        }
        final Item item = popups.get(index);
        HttpRequest.get().url(item.imageUrl).send(new Callback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                String name = String.valueOf(Uri.parse(item.imageUrl).getLastPathSegment());
                File file = new File(ViewInflater.getContext().getCacheDir(),
                        "m4399_popup_" + item.id + name.substring(Math.max(0, name.lastIndexOf('.'))));
                if (result.isSuccess()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(result.getData().getBody());
                        item.imagePath = file.getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                fetchImages(popups, index + 1);
            }
        });
    }

    private static void show(List<Item> popups) {
        boolean idle = items.isEmpty();
        for (Item popup : popups) {
            boolean queued = false;
            for (Item item : items) {
                queued |= item.id.equals(popup.id);
            }
            if (!queued && popup.imagePath != null) {
                items.add(popup);
            }
        }
        Activity activity = DeviceManager.getInstance().getActivity();
        // While a dialog shows the queue, it takes the new items in turn.
        if (idle && !items.isEmpty() && ActivityUtils.isAlive(activity)) {
            // Mode 2: no navigation bar.
            new ImagePopupDialog(activity, "about:blank", 2, new AbsDialog.DialogBuilder()
                    .setLayout(ResourceHelper.getLayout("m4399_ope_special_shaped_dialog"))).show();
        }
    }

    /**
     * The popup list's answer: result.popups, each {id, image (its URL), config (its tap action)}.
     */
    public static class PopupList implements ResponseParser {
        final List<Item> popups = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return new CodeCheckMatcher().expect(200, "code").require("result").matches(body);
        }

        @Override
        public void parse(JSONObject body) {
            JSONArray array = body.optJSONArray("popups");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                Item item = new Item();
                item.id = o.optString("id");
                item.imageUrl = o.optString("image");
                item.config = o.optJSONObject("config") == null ? new JSONObject() : o.optJSONObject("config");
                popups.add(item);
            }
        }
    }

    /**
     * One popup: its id, the local file of its image and the action a tap on it runs.
     */
    static class Item {
        String id;
        String imagePath;
        String imageUrl;
        JSONObject config;
    }

    /**
     * Decodes an image file once and keeps the bitmap; null when the file is not an image.
     */
    static class ImageCache {
        private final Map<String, Bitmap> bitmaps = new HashMap<>();

        synchronized Bitmap load(String path) {
            Bitmap bitmap = bitmaps.get(path);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    bitmaps.put(path, bitmap);
                }
            }
            return bitmap;
        }
    }
}
