package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import model.RequestParams;

public class VerifyParams extends RequestParams<String, String> {

    @Override
    public VerifyParams addParam(String key, String value) {
        super.addParam(key, value);
        return this;
    }

    /**
     * The answer as the login requests send it (param "captcha"): these params as a JSON object.
     */
    public String getCaptcha() {
        return new JSONObject(this).toString();
    }
}
