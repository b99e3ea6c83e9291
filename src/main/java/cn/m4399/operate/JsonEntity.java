package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Base of the small models read from a JSON object; subclasses read their own keys.
 */
public class JsonEntity {
    void parse(JSONObject json) {
    }
}
