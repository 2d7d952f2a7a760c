// Stand-in for the e签宝 (esign) face SDK (identity service): init succeeds and the face check is reported as completed but not passed unless a test sets the outcome with EsignSDK.setNextResult.
package com.esign.facesdk.data;

public class Config {
    private String key;
    private String license;

    public void setKey(String key) { this.key = key; }
    public void setLicense(String license) { this.license = license; }
}
