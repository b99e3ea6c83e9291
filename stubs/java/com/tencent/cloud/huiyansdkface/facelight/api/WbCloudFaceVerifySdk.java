package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

/**
 * Stand-in for the face-verification SDK (Tencent Cloud face SDK, an identity service shipped as
 * a vendor AAR, not served by a public registry). It is not the SDK: it takes the bundle the
 * caller builds, checks that it carries a face id and a licence, and reports a verification
 * outcome. It has no camera and checks no face: a verification fails ("no face captured")
 * unless a test's own call has set the next outcome with {@link #setNextOutcome(boolean)}.
 */
public class WbCloudFaceVerifySdk {

    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    private InputData inputData;
    private Bundle lastBundle;
    private boolean nextOutcome;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the "inputData" of the bundle; a bundle without a face id or licence fails the login.
     */
    public void initSdk(Context context, Bundle data, FaceVerifyLoginListener listener) {
        lastBundle = data;
        Object input = data == null ? null : data.getSerializable("inputData");
        if (!(input instanceof InputData) || isEmpty(((InputData) input).faceId)
                || isEmpty(((InputData) input).keyLicence)) {
            inputData = null;
            listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "41000", "inputData is incomplete"));
            return;
        }
        inputData = (InputData) input;
        listener.onLoginSuccess();
    }

    /**
     * Reports the outcome of a verification started after a successful {@link #initSdk}.
     */
    public void startWbFaceVerifySdk(Context context, FaceVerifyResultListener listener) {
        WbFaceVerifyResult result = new WbFaceVerifyResult();
        if (inputData == null) {
            result.error = new WbFaceError("WBFaceErrorDomainParams", "41000", "initSdk did not succeed");
        } else {
            result.success = nextOutcome;
            result.orderNo = inputData.agreementNo;
            if (!nextOutcome) {
                result.error = new WbFaceError("WBFaceErrorDomainCompareServer", "66660011", "no face captured");
            }
        }
        nextOutcome = false;
        inputData = null;
        listener.onFinish(result);
    }

    /**
     * For tests only: the outcome the next verification reports (it fails otherwise).
     */
    public void setNextOutcome(boolean success) {
        nextOutcome = success;
    }

    /**
     * The bundle handed to the last {@link #initSdk}.
     */
    public Bundle getLastBundle() {
        return lastBundle;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public interface FaceVerifyLoginListener {
        void onLoginSuccess();

        void onLoginFailed(WbFaceError error);
    }

    public interface FaceVerifyResultListener {
        void onFinish(WbFaceVerifyResult result);
    }

    public static class WbFaceError {
        private final String domain;
        private final String code;
        private final String desc;

        public WbFaceError(String domain, String code, String desc) {
            this.domain = domain;
            this.code = code;
            this.desc = desc;
        }

        public String getDomain() {
            return domain;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static class WbFaceVerifyResult {
        private boolean success;
        private String orderNo;
        private WbFaceError error;

        public boolean isSuccess() {
            return success;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public WbFaceError getError() {
            return error;
        }
    }

    /**
     * The verification's input, as the caller builds it from the server's reply.
     */
    public static class InputData implements Serializable {
        public final String faceId;
        public final String agreementNo;
        public final String openApiAppId;
        public final String openApiAppVersion;
        public final String openApiNonce;
        public final String openApiUserId;
        public final String openApiSign;
        public final FaceVerifyStatus.Mode verifyMode;
        public final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }
}
