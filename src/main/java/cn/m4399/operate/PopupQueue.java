package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The image popups waiting to be shown, head first, and the decoded images of their files.
 */
class PopupQueue {
    static final List<Item> items = new ArrayList<>();
    static final ImageCache cache = new ImageCache();

    /**
     * One popup: its id, the local file of its image and the action a tap on it runs.
     */
    static class Item {
        String id;
        String imagePath;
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
