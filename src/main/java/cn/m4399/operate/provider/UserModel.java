package cn.m4399.operate.provider;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.UserInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the server describes it. Empty (invalid) until a login fills it.
 * <p>
 * JSON keys: uid, state, access_token, username, nick, avatar, server, greeting, vip_info, level,
 * phone_bound, validate_state, idcard_state, id_checked, id_editable, account_type, adult,
 * age_group, guest.
 */
public class UserModel implements Serializable {
    public String uid = "";
    public String state = "";
    public String accessToken = "";
    public String name = "";
    public String nick = "";
    public String avatar = "";
    public String server = "";
    public String greeting = "";
    public String vipInfo = "";
    public String level = "";
    public int phoneBound;
    public int validateState;
    public int idcardState;
    public boolean idChecked;
    public boolean idEditable;
    public String accountType = "";
    private boolean adult;
    private int ageGroup;
    private boolean guest;

    public UserModel() {
    }

    /**
     * A user is valid once it has a uid and a login state.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void parse(JSONObject json) {
        uid = json.optString("uid", uid);
        state = json.optString("state", state);
        accessToken = json.optString("access_token", accessToken);
        name = json.optString("username", name);
        nick = json.optString("nick", nick);
        avatar = json.optString("avatar", avatar);
        server = json.optString("server", server);
        greeting = json.optString("greeting", greeting);
        vipInfo = json.optString("vip_info", vipInfo);
        level = json.optString("level", level);
        phoneBound = json.optInt("phone_bound", phoneBound);
        validateState = json.optInt("validate_state", validateState);
        idcardState = json.optInt("idcard_state", idcardState);
        idChecked = json.optBoolean("id_checked", idChecked);
        idEditable = json.optBoolean("id_editable", idEditable);
        accountType = json.optString("account_type", accountType);
        adult = json.optBoolean("adult", adult);
        ageGroup = json.optInt("age_group", ageGroup);
        guest = json.optBoolean("guest", guest);
    }

    /**
     * The form {@link #parse} reads, used to keep the user across restarts.
     */
    JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("uid", uid).put("state", state).put("access_token", accessToken)
                    .put("username", name).put("nick", nick).put("avatar", avatar)
                    .put("server", server).put("greeting", greeting).put("vip_info", vipInfo)
                    .put("level", level).put("phone_bound", phoneBound)
                    .put("validate_state", validateState).put("idcard_state", idcardState)
                    .put("id_checked", idChecked).put("id_editable", idEditable)
                    .put("account_type", accountType).put("adult", adult)
                    .put("age_group", ageGroup).put("guest", guest);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Real-name state after an ID check.
     */
    public void change(int idcardState, boolean idChecked, boolean idEditable, int validateState) {
        this.idcardState = idcardState;
        this.idChecked = idChecked;
        this.idEditable = idEditable;
        this.validateState = validateState;
    }

    /**
     * The form the game is given.
     */
    public UserInfo toUser() {
        return new UserInfo(name, nick, avatar, "", "", adult, ageGroup, guest);
    }

    @NonNull
    @Override
    public String toString() {
        return "UserModel{uid='" + uid + "', name='" + name + "', state='" + state + "'}";
    }
}
