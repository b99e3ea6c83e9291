package cn.m4399.operate;

/**
 * The outcome of an {@link HttpTask}.
 */
public interface HttpCallback {
    void onFailure(HttpError error);

    void onSuccess(HttpResponse response);
}
