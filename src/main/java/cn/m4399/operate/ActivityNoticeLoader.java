/*
 * Posts the device parameters with the notice key and the user's state, and on a reply with code
 * 200 and a result field, parses the notice and shows it in a NoticeDialog. The id of the last
 * shown notice is kept in Prefs under a key built from the user's uid.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import app.notice.NoticeDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

/**
 * The platform notice of a login: the server's activity notice shows in a NoticeDialog. A notice
 * marked only_first shows once for each user.
 */
public class ActivityNoticeLoader {

    public static void showNotice() {
        // The key is built before the request, so the user at call time decides where the shown id
        // is kept.
        final String key = "key_activity_notice_shown_" + DeviceManager.getInstance().getUser().uid;
        HttpRequest.post().url("https://api.example/openapiv2/label-index.html")
                .addBodyParams(DeviceManager.getInstance().getParamsMap().with("key", "sdk_activity_notice")
                        .with("state", DeviceManager.getInstance().getUser().state))
                .sendAs(NoticeResponse.class, new Callback<NoticeResponse>() {
                    @Override
                    public void onResult(Result<NoticeResponse> result) {
                        if (!result.isSuccess()) {
                            return;
                        }
                        ActivityNotice notice = result.getData().notice;
                        // A notice not marked only_first shows every time; a marked one is skipped
                        // only when its id equals the stored one, so a new id shows again.
                        if (notice.onlyFirst && notice.id.equals(Prefs.getString(key, null))) {
                            return;
                        }
                        Prefs.putString(key, notice.id);
                        new NoticeDialog(notice.title, notice.content).show();
                    }
                });
    }

    public static class NoticeResponse implements ResponseParser {
        final ActivityNotice notice = new ActivityNotice();

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            return new CodeCheckMatcher().expect(200, "code").require("result").matches(result);
        }

        @Override
        public void parse(JSONObject result) {
            notice.parse(result);
        }
    }
}
