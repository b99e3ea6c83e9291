/*
 * Response parser for the OAuth login callback. isSuccess runs first: it stores the code and
 * message, updates LoginBindPhone's static state from the response, and accepts only a fixed set
 * of codes. parse then fills fields according to that stored code, so it relies on isSuccess
 * having run. The code groups are 100/200 for a user, 101/103/104 for verify data, 102/10219 for a
 * sync prompt, and 607/608 for alternate login URLs.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
    int code;
    String message;
    UserModel user;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;

    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public boolean isSuccess(int status, JSONObject raw) {
        code = raw.optInt("code");
        message = raw.optString("message");

        // Parse bind-phone parameters from every response.
        LoginBindPhone.parseBindPhone(raw);

        return code == 200
                || code == 100
                || code == 101
                || code == 102
                || code == 10219
                || code == 103
                || code == 104
                || code == 607
                || code == 608;
    }

    @Override
    public void parse(JSONObject raw) {
        // Coupons are parsed for every accepted code.
        DeviceManager.getInstance().getCouponHolder().parseCoupon(raw);
        // user is non-null after every parse, but it stays empty for codes 103, 104, 607 and 608.
        user = new UserModel();
        if (code == 100 || code == 200) {
            // For 100 and 200 the user is read from the root object. For 101, 102 and 10219 it is
            // read from the nested user object, if present.
            user.parse(raw);
        } else if (code == 101) {
            JSONObject u = raw.optJSONObject("user");
            if (u != null) {
                user.parse(u);
            }
            verifyModel = new VerifyModel();
            verifyModel.parse(raw, message);
        } else if (code == 103 || code == 104) {
            verifyModel = new VerifyModel();
            verifyModel.parse(raw, message);
        } else if (code == 102 || code == 10219) {
            JSONObject u = raw.optJSONObject("user");
            if (u != null) {
                user.parse(u);
            }
            syncUiModel = new SyncUiModel();
            JSONObject config = raw.optJSONObject("config");
            if (config != null) {
                syncUiModel.parse2(config);
            }
        } else if (code == 607 || code == 608) {
            webMainUrl = raw.optString("login_url");
            webBackupUrl = raw.optString("login_url_backup");
            smsMainUrl = raw.optString("login_url_phone");
            smsBackupUrl = raw.optString("login_url_backup_phone");
        }
    }

    public boolean needsVerify() {
        return code == 101 || code == 103 || code == 104;
    }

    public boolean isLoggedIn() {
        return code == 100 || code == 200;
    }

    @NonNull
    @Override
    public String toString() {
        return "OauthModel{"
                + ", code=" + code
                + ", user=" + user
                + ", verifyModel=" + verifyModel
                + ", syncUiModel=" + syncUiModel
                + ", webMainUrl='" + webMainUrl + "'"
                + ", webBackupUrl='" + webBackupUrl + "'"
                + ", smsMainUrl='" + smsMainUrl + "'"
                + ", smsBackupUrl='" + smsBackupUrl + "'"
                + '}';
    }

    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String buttonName;

        /**
         * Every field defaults to an empty string. buttonName falls back to the confirm string
         * when btn_ok is missing or its name is empty.
         */
        void parse2(JSONObject raw) {
            title = raw.optString("title", "");
            content = raw.optString("content", "");
            account = raw.optString("account", "");
            nickname = raw.optString("nickname", "");
            JSONObject btnOk = raw.optJSONObject("btn_ok");
            if (btnOk != null) {
                buttonName = btnOk.optString("name", "");
            }
            if (TextUtils.isEmpty(buttonName)) {
                buttonName = ResourceUtils.getString(ResourceUtils.getStringId("m4399_action_confirm"));
            }
        }
    }
}
