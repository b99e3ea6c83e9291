package model;

import cn.m4399.operate.ResourceHelper;

/**
 * The outcome of a job: a code, whether it succeeded, a message and the data it produced.
 * One class under every name the SDK writes it (Response, Result.Response, ...).
 *
 * @param <T> The type of data.
 */
public class Result<T> {

    /** The codes the network layer gives a request that failed before the server answered it. */
    private static final int FIRST_NETWORK_ERROR = 181;
    private static final int LAST_NETWORK_ERROR = 188;

    public static final Result SUCCESS = new Result<>(200, true, "success");
    /** Same as SUCCESS; StorageGuardTest still reads it under this name. */
    public static final Result OK = SUCCESS;
    public static final Result FAILURE = new Result<>(-1, false, "failure");
    public static final Result CANCELLED = new Result<>(-2, false, "cancelled");
    public static final Result EMPTY = new Result<>(-3, false, "empty");
    public static final Result PRIVACY_DENIED = new Result<>(-4, false, "privacy denied");
    public static final Result STARTED = new Result<>(1, true, "started");
    public static final Result SHARED = new Result<>(2, true, "shared");
    public static final Result CUSTOM_ON_CLICK = new Result<>(3, true, "custom on click");
    public static final Result NOT_REQUIRED = new Result<>(0, true, "not required");
    public static final Result PENDING = new Result<>(6, false, "pending");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public Result(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public Result(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * The message is the string resource of the given id.
     */
    public Result(int code, boolean success, int messageResId) {
        this(code, success, ResourceHelper.getString(messageResId));
    }

    /**
     * Copies the code, state and message of another result, without its data.
     */
    public Result(Result<?> src) {
        this(src, null);
    }

    /**
     * Copies the code, state and message of another result (often a constant) and carries data.
     */
    public Result(Result<?> src, T data) {
        this(src.code, src.success, src.message, data);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isOk() {
        return success;
    }

    public String getMsg() {
        return message;
    }

    public boolean isError() {
        return !success;
    }

    public boolean isCancelled() {
        return code == CANCELLED.code;
    }

    /**
     * True when the request failed on its way (no connection, timeout, HTTP or parse failure):
     * the network layer's codes 181-188, which come without data.
     */
    public boolean isNetworkError() {
        return code >= FIRST_NETWORK_ERROR && code <= LAST_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
