/*
 * Posts face-verification calls to one endpoint. requestFaceDetect asks for verification args for
 * a user, and uploadResult sends the same identifying params plus the signed args. Both build
 * params from RequestFactory with the config's platform, app id and group, the user's uid, order
 * number and passthrough value, and a millisecond timestamp. The reply is then parsed as
 * FaceVerifyArgs for the caller's callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

import model.RequestParams;

public class FaceDetectRequest {

    public void requestFaceDetect(FaceConfig config, FaceUser user, Callback<FaceVerifyArgs> callback) {
        RequestParams<String, String> params = RequestFactory.getInstance().newParams();
        params.add("platform", String.valueOf(config.platform))
                .add("appid", config.appId)
                .add("group", config.group)
                .add("uid", user.uid)
                .add("orderNo", user.orderNo)
                .add("passthrogh", user.passthrough())
                .add("time", String.valueOf(System.currentTimeMillis()));
        // The parsed reply goes straight to the caller's callback, with no handling here.
        HttpRequest.post().url("https://service.vendor-api.example/facedetector/index.html")
                .addBodyParams(params)
                .sendAs(FaceVerifyArgs.class, callback);
    }

    /**
     * Uploads the outcome of a verification: the same params and the signed args with
     * "isSuccess"; the server answers code 201 with what it made of it.
     */
    public void uploadResult(FaceConfig config, FaceUser user, FaceVerifyArgs args, Callback<FaceVerifyArgs> callback) {
        RequestParams<String, String> params = RequestFactory.getInstance().newParams();
        // Same params as requestFaceDetect, with the signed args added last.
        params.add("platform", String.valueOf(config.platform))
                .add("appid", config.appId)
                .add("group", config.group)
                .add("uid", user.uid)
                .add("orderNo", user.orderNo)
                .add("passthrogh", user.passthrough())
                .add("time", String.valueOf(System.currentTimeMillis()))
                .putAll(args.toSignParams());
        HttpRequest.post().url("https://service.vendor-api.example/facedetector/index.html")
                .addBodyParams(params)
                .sendAs(FaceVerifyArgs.class, callback);
    }
}
