/*
 * Runs a face verification in three steps, a request for the verification arguments, the face
 * SDK's login and check, then an upload of the outcome, each started from the callback of the step
 * before. The FaceVerifyArgs from the first reply carry on to the upload with the SDK's pass flag
 * written into them. Each path through the steps shown ends in one listener call.
 */
package cn.m4399.operate;

import android.app.Activity;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import model.Result;

/**
 * 刷脸认证: asks the face service for a verification (face id and signature), starts the face SDK
 * with them, uploads the SDK's outcome and reports what the server made of it.
 */
public class FaceVerifier {

    /**
     * @param passthrough handed to the server untouched (the page's callback name)
     * @param listener    gets 200 passed, 201 limit (the server answers with an outcome instead of a
     *                    new verification), 184 no network, another code failed
     */
    public static void verify(final Activity activity, final FaceConfig config, String uid, String passthrough,
                              final FaceVerifyListener listener) {
        // The order number joins the uid and the current time in milliseconds: uid 42 at time 1000
        // gives 42_1000, so each call gets its own.
        final FaceUser user = new FaceUser(uid, uid + "_" + System.currentTimeMillis(), passthrough);
        final FaceDetectRequest request = new FaceDetectRequest();
        request.requestFaceDetect(config, user, new Callback<FaceVerifyArgs>() {
            @Override
            public void onResult(Result<FaceVerifyArgs> result) {
                if (!result.isSuccess()) {
                    // A network failure is reported as 184 in place of the reply's own code.
                    listener.onVerified(result.isNetworkError() ? 184 : result.getCode(), result.getMessage(), null);
                    return;
                }
                final FaceVerifyArgs args = result.getData();
                // Code 201 means the server already holds an outcome; its flag is passed on as
                // text and the face SDK is not started.
                if (args.code == 201) {
                    listener.onVerified(201, result.getMessage(), String.valueOf(args.successFlag));
                    return;
                }
                // When isComplete is false, the flow ends with the generic failure code and the
                // reply's message.
                if (!args.isComplete()) {
                    listener.onVerified(Result.FAILURE.getCode(), result.getMessage(), null);
                    return;
                }
                final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
                sdk.initSdk(activity, args.buildBundle(new FaceVerifyOptions()), new WbCloudFaceVerifySdk.FaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifySdk.FaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbCloudFaceVerifySdk.WbFaceVerifyResult outcome) {
                                // The SDK's pass or fail becomes flag 1 or 0 in args, which go to
                                // the upload.
                                args.successFlag = outcome.isSuccess() ? 1 : 0;
                                upload(request, config, user, args, listener);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbCloudFaceVerifySdk.WbFaceError error) {
                        // A failed SDK login reports the SDK error's description and code in place
                        // of the message and flag.
                        listener.onVerified(Result.FAILURE.getCode(), error.getDesc(), error.getCode());
                    }
                });
            }
        });
    }

    private static void upload(FaceDetectRequest request, FaceConfig config, FaceUser user, FaceVerifyArgs args,
                               final FaceVerifyListener listener) {
        request.uploadResult(config, user, args, new Callback<FaceVerifyArgs>() {
            @Override
            public void onResult(Result<FaceVerifyArgs> result) {
                // Only a successful reply with code 201 carries a verdict: flag 1 maps to 200, any
                // other flag to the failure code; every other reply is reported like a failed
                // request.
                if (result.isSuccess() && result.getData().code == 201) {
                    boolean passed = result.getData().successFlag == 1;
                    listener.onVerified(passed ? 200 : Result.FAILURE.getCode(), result.getMessage(),
                            String.valueOf(result.getData().successFlag));
                } else {
                    listener.onVerified(result.isNetworkError() ? 184 : result.getCode(), result.getMessage(), null);
                }
            }
        });
    }
}
