// Stand-in for the Tencent Cloud Huiyan face-verification SDK (identity service): login succeeds and the face check is reported as not passed unless a test sets the outcome with WbCloudFaceVerifySdk.setNextResult.
package com.tencent.cloud.huiyansdkface.facelight.process;

public final class FaceVerifyStatus {
    private FaceVerifyStatus() {}

    /** Face-check mode. */
    public enum Mode { GRADE }
}
