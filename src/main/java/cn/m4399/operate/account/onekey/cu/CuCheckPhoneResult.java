/*
 * Judges the phone-check reply from CuPreLoginHelper.checkPhone. It succeeds only on HTTP 200 with
 * a body that the matcher accepts (code 100 with a result field), and newer is true only when the
 * reply's newer value is exactly 1, so a missing value gives false.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

public class CuCheckPhoneResult implements ResponseParser {
    boolean newer;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new CodeCheckMatcher().expect(100, "code").require("result").matches(json);
    }

    @Override
    public void parse(JSONObject response) {
        newer = 1 == response.optInt("newer", 0);
    }
}
