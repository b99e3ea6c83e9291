/*
 * Parses a face verification server response in two steps: isSuccess reads the response code and
 * stores it, then parse fills fields according to that code, so isSuccess must run first on the
 * same instance. Code 200 carries the arguments needed to start verification, which toInputData
 * and buildBundle pack for the face SDK. Code 201 carries only the verification outcome, kept in
 * successFlag. toSignParams sends all fields back under the server's own key names.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

import model.RequestParams;

/**
 * Face verification arguments parsed from the server response.
 *
 * @see WbCloudFaceVerifySdk.InputData
 */
public class FaceVerifyArgs
        implements ResponseParser {
    /** Default mode of face verification. */
    public static FaceVerifyStatus.Mode DEFAULT_MODE = FaceVerifyStatus.Mode.GRADE;

    /** Returned with code 200. */
    public String faceId;
    public String agreementNo;
    /**
     * This and the next fields come from the openApi-prefixed keys of a code-200 body.
     */
    public String appId;
    public String appVersion;
    public String nonce;
    public String userId;
    public String sign;
    public String keyLicence;

    /**
     * Returned with code 201, isSuccess represents whether verification succeeded.
     */
    public int successFlag;

    /**
     * 200 - the response carries the verify args,
     * 201 - the response carries the verify result.
     */
    public int code;

    /**
     * Starts at DEFAULT_MODE and is replaced by the body's verifyMode on code 200.
     */
    private FaceVerifyStatus.Mode verifyMode = DEFAULT_MODE;

    /**
     * Build a bundle with the display options, the bundle is consumed for face verification.
     *
     * @param options Display options.
     * @return a bundle with options for face verification.
     */
    public Bundle buildBundle(FaceVerifyOptions options) {
        Bundle params = new Bundle();

        // The arguments go in as a serializable InputData, and the SDK's own success and fail
        // pages are switched off.
        params.putSerializable("inputData", this.toInputData());
        params.putString("WBFaceVerifyLanguage", options.language);
        params.putBoolean("showSuccessPage", false);
        params.putBoolean("showFailPage", false);
        params.putString("colorMode", options.color);
        params.putBoolean("videoUpload", options.recordVideo);
        params.putBoolean("playVoice", options.playVoice);
        params.putString("customerLongTip",
                "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        params.putString("compareType", "idCard");
        params.putBoolean("isEnableLog", false);
        return params;
    }

    /**
     * appVersion and nonce are not part of this check; every other argument must be non-empty.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(sign)
                && !TextUtils.isEmpty(keyLicence);
    }

    /**
     * successFlag is sent as text; it stays 0 after a code-200 parse or when the body had no
     * isSuccess.
     */
    public RequestParams<String, String> toSignParams() {
        return new RequestParams<String, String>()
                .with("faceId", faceId)
                .with("agreementNo", agreementNo)
                .with("openApiAppId", appId)
                .with("openApiAppVersion", appVersion)
                .with("openApiNonce", nonce)
                .with("openApiUserId", userId)
                .with("openApiSign", sign)
                .with("verifyMode", String.valueOf(verifyMode))
                .with("keyLicence", keyLicence)
                .with("isSuccess", String.valueOf(successFlag));
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        // Stores the code for parse. 201 counts as success with no further checks; 200 also needs
        // result, result.faceId and result.agreementNo; any other code fails.
        code = json.optInt("code");
        if (code == 201) {
            return true;
        }

        return code == 200
                && new CodeCheckMatcher()
                .require("result")
                .require("result", "faceId")
                .require("result", "agreementNo")
                .matches(json);
    }

    @Override
    public void parse(JSONObject body) {
        // Any other code leaves every field unchanged.
        if (code == 200) {
            faceId = body.optString("faceId");
            agreementNo = body.optString("agreementNo");
            appId = body.optString("openApiAppId");
            appVersion = body.optString("openApiAppVersion");
            nonce = body.optString("openApiNonce");
            userId = body.optString("openApiUserId");
            sign = body.optString("openApiSign");
            // GRADE is used when the key is absent; a name that is not in the enum makes valueOf
            // throw IllegalArgumentException.
            verifyMode = FaceVerifyStatus.Mode.valueOf(
                    body.optString("verifyMode", "GRADE"));
            keyLicence = body.optString("keyLicence");
        } else if (code == 201) {
            successFlag = body.optInt("isSuccess");
        }
    }

    /**
     * The argument order must match the InputData constructor.
     */
    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(
                faceId,
                agreementNo,
                appId,
                appVersion,
                nonce,
                userId,
                sign,
                verifyMode,
                keyLicence
        );
    }

    @NonNull
    @Override
    public String toString() {
        // Labels fields with the server's key names, not the Java field names.
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + appId + '\'' +
                ", openApiAppVersion='" + appVersion + '\'' +
                ", openApiNonce='" + nonce + '\'' +
                ", openApiUserId='" + userId + '\'' +
                ", openApiSign='" + sign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + successFlag +
                '}';
    }
}
