// Stand-in for the e签宝 (esign) face SDK (identity service): init succeeds and the face check is reported as completed but not passed unless a test sets the outcome with EsignSDK.setNextResult.
package com.esign.facesdk.net.response;

public class FaceResultResponse {
    private final Boolean completed;
    private final Boolean passed;
    private final String errCode;
    private final String msg;

    public FaceResultResponse(Boolean completed, Boolean passed, String errCode, String msg) {
        this.completed = completed;
        this.passed = passed;
        this.errCode = errCode;
        this.msg = msg;
    }

    public Boolean getCompleted() { return completed; }
    public Boolean getPassed() { return passed; }
    public String getErrCode() { return errCode; }
    public String getMsg() { return msg; }
}
