/*
 * Registers a native module that has no methods, under the same name as RNCWebViewManager.
 */
package com.calledor.cps.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The native module of RNCWebViewPackage, named as its view manager.
 */
public class RNCWebViewModule extends ReactContextBaseJavaModule {
    private RNCWebViewPackage mPackage;

    public RNCWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public void setPackage(RNCWebViewPackage aPackage) {
        mPackage = aPackage;
    }

    @Override
    public String getName() {
        // Must return the same name as RNCWebViewManager.getName.
        return "RNCWebView";
    }
}
