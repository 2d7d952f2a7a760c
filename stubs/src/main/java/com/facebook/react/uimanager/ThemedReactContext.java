// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

/**
 * The context views are created with: resources and theme from base, everything React (current
 * activity, modules, JavaScript calls, activity events) from the instance's ReactApplicationContext.
 */
public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext mReactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    mReactApplicationContext = reactApplicationContext;
  }

  @Override
  public @Nullable Activity getCurrentActivity() {
    return mReactApplicationContext.getCurrentActivity();
  }

  @Override
  public boolean hasCurrentActivity() {
    return mReactApplicationContext.hasCurrentActivity();
  }

  @Override
  public @Nullable <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return mReactApplicationContext.getNativeModule(moduleClass);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return mReactApplicationContext.getJSModule(jsInterface);
  }

  @Override
  public List<Object[]> getJSCalls() {
    return mReactApplicationContext.getJSCalls();
  }

  @Override
  public void addActivityEventListener(ActivityEventListener listener) {
    mReactApplicationContext.addActivityEventListener(listener);
  }

  @Override
  public void removeActivityEventListener(ActivityEventListener listener) {
    mReactApplicationContext.removeActivityEventListener(listener);
  }
}
