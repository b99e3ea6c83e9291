package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Decides whether a response body is a success: each expected code must be found under its key,
 * and each required field (or path of nested fields) must be present and not null.
 */
public class CodeCheckMatcher {

    private final List<Object[]> codes = new ArrayList<>();
    private final List<String[]> paths = new ArrayList<>();

    public CodeCheckMatcher expect(int code, String key) {
        codes.add(new Object[]{code, key});
        return this;
    }

    public CodeCheckMatcher require(String... path) {
        paths.add(path);
        return this;
    }

    public boolean matches(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Object[] code : codes) {
            String key = (String) code[1];
            if (json.isNull(key) || json.optInt(key, (Integer) code[0] + 1) != (Integer) code[0]) {
                return false;
            }
        }
        for (String[] path : paths) {
            if (!has(json, path)) {
                return false;
            }
        }
        return true;
    }

    private static boolean has(JSONObject json, String[] path) {
        JSONObject node = json;
        for (int i = 0; i < path.length; i++) {
            if (node == null || node.isNull(path[i])) {
                return false;
            }
            if (i < path.length - 1) {
                node = node.optJSONObject(path[i]);
            }
        }
        return true;
    }
}
