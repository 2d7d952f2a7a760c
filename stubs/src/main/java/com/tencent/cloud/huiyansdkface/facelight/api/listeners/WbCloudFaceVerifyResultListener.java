// Stand-in for the Tencent Cloud Huiyan face-verification SDK (identity service): login succeeds and the face check is reported as not passed unless a test sets the outcome with WbCloudFaceVerifySdk.setNextResult.
package com.tencent.cloud.huiyansdkface.facelight.api.listeners;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public interface WbCloudFaceVerifyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
