package com.calledor.cps.api;

import com.facebook.react.bridge.ReactContext;

/**
 * JS bridge for "/system". It has no calls yet.
 */
public class SystemApi {
    private ReactContext m_context;

    public SystemApi(ReactContext reactContext) {
        this.m_context = reactContext;
    }
}
