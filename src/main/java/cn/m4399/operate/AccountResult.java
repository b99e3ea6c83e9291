package cn.m4399.operate;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The account state the server sends back for a user check (login, anti-addiction). Its code
 * (100/200/201/202/203/401-403) travels in the Result; the body here holds the rest.
 */
public class AccountResult implements ResponseParser {
    /**
     * Bind info of the reply: set when the server hands back a token for a pending step.
     */
    public String token;

    /**
     * The anti-addiction heartbeat's answer: its period in seconds (0 keeps the configured one),
     * the windows it asks for and the values they are shown with.
     */
    public int interval;
    public AntiPopup popup;
    public AntiPopup warning;
    public String warningAction;
    public String warningExtra;
    public Map<String, Object> extras = new HashMap<>();
    public AntiInfo verify;
    public AntiInfo binding;
    public AntiInfo guide;
    public PopupConfig notice;
    public RealNameTipPage tip;
    public Announcement announcement;

    /**
     * The kinds of page a heartbeat answer may ask for.
     */
    public enum Type {
        VERIFY, BINDING, GUIDE
    }

    /**
     * Every reply that carries a code is passed on, so callers can tell the codes apart.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json != null && json.has("code");
    }

    @Override
    public void parse(JSONObject json) {
        token = json.has("token") ? json.optString("token") : null;
        interval = json.optInt("interval");
        JSONObject o;
        if ((o = json.optJSONObject("popup")) != null) {
            popup = new AntiPopup();
            popup.parse(o);
        }
        if ((o = json.optJSONObject("warning")) != null) {
            warning = new AntiPopup();
            warning.parse(o);
            warningAction = json.optString("warning_action", "exit_popup");
            warningExtra = json.optString("warning_extra");
        }
        if ((o = json.optJSONObject("extras")) != null) {
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, o.opt(key));
            }
        }
        verify = antiInfo(json.optJSONObject("verify"));
        binding = antiInfo(json.optJSONObject("binding"));
        guide = antiInfo(json.optJSONObject("guide"));
        if ((o = json.optJSONObject("notice")) != null) {
            notice = new PopupConfig();
            notice.parse(o);
        }
        if ((o = json.optJSONObject("tip")) != null) {
            tip = new RealNameTipPage();
            tip.parse(o);
        }
        if ((o = json.optJSONObject("announcement")) != null) {
            announcement = new Announcement();
            announcement.parseJson(o);
        }
    }

    private static AntiInfo antiInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        AntiInfo info = new AntiInfo();
        info.parse(json);
        return info;
    }
}
