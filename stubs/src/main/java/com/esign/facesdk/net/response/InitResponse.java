// Stand-in for the e签宝 (esign) face SDK (identity service): init succeeds and the face check is reported as completed but not passed unless a test sets the outcome with EsignSDK.setNextResult.
package com.esign.facesdk.net.response;

public class InitResponse {
    private final boolean success;
    private final String code;
    private final String msg;

    public InitResponse(boolean success, String code, String msg) {
        this.success = success;
        this.code = code;
        this.msg = msg;
    }

    public boolean getSuccess() { return success; }
    public String getCode() { return code; }
    public String getMsg() { return msg; }
}
