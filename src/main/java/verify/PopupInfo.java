package verify;

import org.json.JSONObject;

import cn.m4399.operate.ResponseParser;

/**
 * The popup the server gives for a face verification outcome: its title and text, two buttons and
 * the close mark (each an action with its value) and the customer-service link.
 */
public class PopupInfo implements ResponseParser {
    public String title;
    public String content;
    public final Button primary = new Button();
    public final Button secondary = new Button();
    public final Button close = new Button();
    public final Service service = new Service();

    public static class Button {
        public String text;
        public String action = "";
        public String value;

        void parse(JSONObject o) {
            if (o != null) {
                text = o.optString("text");
                action = o.optString("action");
                value = o.optString("value");
            }
        }
    }

    public static class Service {
        public String url;
    }

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject o) {
        title = o.optString("title");
        content = o.optString("content");
        primary.parse(o.optJSONObject("primary"));
        secondary.parse(o.optJSONObject("secondary"));
        close.parse(o.optJSONObject("close"));
        JSONObject s = o.optJSONObject("service");
        service.url = s == null ? null : s.optString("url");
    }
}
