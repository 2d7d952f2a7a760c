/*
 * Registers one web-view native module and one view manager with React Native. Each gets a back
 * reference to this package through setPackage, so code holding the package can reach the module
 * through getModule. Both fields are replaced each time React calls the matching factory method.
 */
package com.calledor.cps.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNCWebViewPackage implements ReactPackage {

  private RNCWebViewModule module;
  private RNCWebViewManager manager;

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    module = new RNCWebViewModule(reactContext);
    module.setPackage(this);

    modules.add(module);
    return modules;
  }

  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    manager = new RNCWebViewManager(reactContext);
    manager.setPackage(this);
    return Arrays.<ViewManager>asList(manager);
  }

  /**
   * Returns null until createNativeModules has run at least once.
   */
  public RNCWebViewModule getModule() {
    return module;
  }
}
