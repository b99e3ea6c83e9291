/*
 * Immutable record of a status code, the time it was produced and an optional failure message that
 * may be null.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * 状态码、生成时间、失败信息
 */
public class CodeTimeMessage {

    public final int code;
    public final long timestamp;
    public final String message;

    public CodeTimeMessage(int code, long timestamp, @Nullable String message) {
        this.code = code;
        this.timestamp = timestamp;
        this.message = message;
    }
}
