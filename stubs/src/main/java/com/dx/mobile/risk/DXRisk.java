// Stand-in for the DingXiang DXRisk SDK (device risk service): getToken derives its token from its inputs (hex SHA-256 of appId and the sorted params), no network call, unless a test sets a failure with DXRisk.setNextFailure.
package com.dx.mobile.risk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public final class DXRisk {
    private static RuntimeException nextFailure;

    private DXRisk() {}

    /** Test-only: the next getToken call (once) throws this instead of answering. */
    public static synchronized void setNextFailure(RuntimeException failure) {
        nextFailure = failure;
    }

    /** Hex SHA-256 of "appId" followed by "&key=value" for each param in key order. */
    public static String getToken(String appId, Map<String, String> params) {
        RuntimeException failure;
        synchronized (DXRisk.class) {
            failure = nextFailure;
            nextFailure = null;
        }
        if (failure != null) throw failure;
        StringBuilder source = new StringBuilder(String.valueOf(appId));
        if (params != null) {
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                source.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
