package cn.m4399.operate;

/**
 * One link of a request chain: handles the request, or passes it on.
 */
public interface Interceptor {
    void intercept(HttpTask request, HttpCallback callback, RequestConfig options);
}
