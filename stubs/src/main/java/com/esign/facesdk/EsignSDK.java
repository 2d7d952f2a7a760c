// Stand-in for the e签宝 (esign) face SDK (identity service): init succeeds and the face check is reported as completed but not passed unless a test sets the outcome with EsignSDK.setNextResult.
package com.esign.facesdk;

import android.content.Context;

import com.esign.facesdk.data.Config;
import com.esign.facesdk.net.response.FaceResultResponse;
import com.esign.facesdk.net.response.InitResponse;

public final class EsignSDK {
    /** Default failure code chosen by this stand-in. */
    public static final String DEFAULT_ERROR_CODE = "20001";

    public static final Companion Companion = new Companion();
    private static final EsignSDK INSTANCE = new EsignSDK();
    private static FaceResultResponse nextResult;

    private Config config;

    private EsignSDK() {}

    public static final class Companion {
        private Companion() {}

        public EsignSDK getInstance() {
            return INSTANCE;
        }
    }

    public interface InitCallback {
        void onInitResult(InitResponse response);
    }

    public interface FaceVerifyCallback {
        void onFaceResult(FaceResultResponse response);
    }

    /**
     * Test-only, and the only way to change the outcome: the next faceVerify call (once) answers with
     * this response instead of the default failure.
     */
    public static synchronized void setNextResult(Boolean completed, Boolean passed, String errCode, String msg) {
        nextResult = new FaceResultResponse(completed, passed, errCode, msg);
    }

    /** Keeps the config and reports success. */
    public void init(Context context, Config config, InitCallback callback) {
        synchronized (this) {
            this.config = config;
        }
        callback.onInitResult(new InitResponse(true, "0", "success"));
    }

    public void faceVerify(String faceAuthCode, FaceVerifyCallback callback) {
        FaceResultResponse r;
        synchronized (EsignSDK.class) {
            r = nextResult;
            nextResult = null;
        }
        if (r == null) r = new FaceResultResponse(true, false, DEFAULT_ERROR_CODE, "人脸验证未通过 (stand-in: no face check was performed)");
        callback.onFaceResult(r);
    }
}
