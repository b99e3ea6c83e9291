package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 供部分接口使用的回调。
 */
public interface ResultCallback {
    /**
     * @param code 结果状态码
     * @param data 结果数据
     */
    void onResult(int code, JSONObject data);
}
