/*
 * Posts a face verification popup request with the outcome type, the scene's number and the
 * current user's uid, and hands the server's answer, parsed as PopupInfo, to the callback. Status
 * names the outcomes and Scene gives each scene the number that is sent.
 */
package verify;

import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Asks the face verification server which popup follows an outcome ({@link Status}) in a scene
 * ({@link Scene}).
 */
public class FaceVerifyApi {

    public enum Status {
        success, limit, fail
    }

    public enum Scene {
        setting(1);

        public final int code;

        Scene(int code) {
            this.code = code;
        }
    }

    public static void request(Object tag, String type, int scene, Callback<PopupInfo> callback) {
        // When getUser() gives null, the uid goes as an empty string and the request is still
        // sent.
        UserModel user = DeviceManager.getInstance().getUser();
        HttpRequest.post().url("https://service.vendor-api.example/facedetector/popup.html")
                .addBodyParam("type", type)
                .addBodyParam("scene", String.valueOf(scene))
                .addBodyParam("uid", user == null ? "" : user.uid)
                .sendAs(PopupInfo.class, callback);
    }
}
