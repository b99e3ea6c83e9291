package cn.m4399.operate;

import model.RequestParams;

/**
 * Makes the params of requests that carry no device params.
 */
public class RequestFactory {
    private static final RequestFactory INSTANCE = new RequestFactory();

    public static RequestFactory getInstance() {
        return INSTANCE;
    }

    public RequestParams<String, String> newParams() {
        return new RequestParams<>();
    }
}
