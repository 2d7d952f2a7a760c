/*
 * Gives the React host one RNCApiModule for each React context it creates.
 */
package com.calledor.cps.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers RNCApiModule ("ApiModule") with the React host.
 */
public class RNCApiPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new RNCApiModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Returns no view managers; the RNCWebView views come from RNCWebViewPackage instead.
    return Collections.emptyList();
  }
}
