package cn.m4399.operate;

/**
 * The end of a {@link ClipTask}: code 0 is a success.
 */
public class ClipResult {
    public final int code;
    public final long elapsedMillis;
    public final String message;

    public ClipResult(int code, long elapsedMillis, String message) {
        this.code = code;
        this.elapsedMillis = elapsedMillis;
        this.message = message;
    }
}
