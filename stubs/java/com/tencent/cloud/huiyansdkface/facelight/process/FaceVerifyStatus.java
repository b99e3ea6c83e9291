package com.tencent.cloud.huiyansdkface.facelight.process;

/**
 * Stand-in for the face-verification SDK's status holder (Tencent Cloud face SDK, a vendor AAR
 * that is not served by a public registry): only the verification modes the SDK's callers name.
 */
public class FaceVerifyStatus {

    /**
     * How the SDK checks liveness.
     */
    public enum Mode {
        GRADE, ACT, NUM, REFLECTION
    }
}
