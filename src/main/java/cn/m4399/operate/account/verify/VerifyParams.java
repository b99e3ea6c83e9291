package cn.m4399.operate.account.verify;

import model.RequestParams;

public class VerifyParams extends RequestParams<String, String> {

    @Override
    public VerifyParams addParam(String key, String value) {
        super.addParam(key, value);
        return this;
    }
}
