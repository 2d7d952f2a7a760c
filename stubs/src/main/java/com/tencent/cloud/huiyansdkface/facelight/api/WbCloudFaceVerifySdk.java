// Stand-in for the Tencent Cloud Huiyan face-verification SDK (identity service): login succeeds and the face check is reported as not passed unless a test sets the outcome with WbCloudFaceVerifySdk.setNextResult.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public final class WbCloudFaceVerifySdk {
    /** Default failure: domain, numeric code and message chosen by this stand-in. */
    public static final String DEFAULT_ERROR_DOMAIN = "WBFaceErrorDomainNativeProcess";
    public static final String DEFAULT_ERROR_CODE = "41000";

    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private static WbFaceVerifyResult nextResult;

    private InputData inputData;

    private WbCloudFaceVerifySdk() {}

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    /**
     * Test-only, and the only way to change the outcome: the next startWbFaceVerifySdk call (once)
     * answers with this result instead of the default failure.
     */
    public static synchronized void setNextResult(WbFaceVerifyResult result) {
        nextResult = result;
    }

    /** Keeps the "inputData" entry of the bundle; login always succeeds (there is no server to refuse it). */
    @SuppressWarnings("deprecation")
    public void initSdk(Context context, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        synchronized (this) {
            inputData = data == null ? null : (InputData) data.getSerializable("inputData");
        }
        listener.onLoginSuccess();
    }

    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        WbFaceVerifyResult result;
        synchronized (WbCloudFaceVerifySdk.class) {
            result = nextResult;
            nextResult = null;
        }
        if (result == null) {
            String orderNo;
            synchronized (this) {
                orderNo = inputData == null ? null : inputData.orderNo;
            }
            result = new WbFaceVerifyResult(false, null, null, null, orderNo, new WbFaceError(DEFAULT_ERROR_DOMAIN,
                    DEFAULT_ERROR_CODE, "人脸核身未通过", "stand-in: no face check was performed"));
        }
        listener.onFinish(result);
    }

    /** The parameters of one verification, in the order the SDK expects them. */
    public static class InputData implements Serializable {
        private static final long serialVersionUID = 1L;
        final String faceId, orderNo, appId, appVersion, nonce, userId, sign, keyLicence;
        final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String orderNo, String appId, String appVersion, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String keyLicence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.appVersion = appVersion;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.keyLicence = keyLicence;
        }
    }
}
