// Stand-in for the Tencent Cloud Huiyan face-verification SDK (identity service): login succeeds and the face check is reported as not passed unless a test sets the outcome with WbCloudFaceVerifySdk.setNextResult.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceVerifyResult {
    private final boolean success;
    private final String sign;
    private final String liveRate;
    private final String similarity;
    private final String orderNo;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, String sign, String liveRate, String similarity, String orderNo, WbFaceError error) {
        this.success = success;
        this.sign = sign;
        this.liveRate = liveRate;
        this.similarity = similarity;
        this.orderNo = orderNo;
        this.error = error;
    }

    public boolean isSuccess() { return success; }
    public String getSign() { return sign; }
    public String getLiveRate() { return liveRate; }
    public String getSimilarity() { return similarity; }
    public String getOrderNo() { return orderNo; }
    public WbFaceError getError() { return error; }
}
