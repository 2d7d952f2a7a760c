// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Context of a React instance: its native modules, the current activity, activity events, and
 * the JavaScript modules. Calls made to JavaScript are only recorded; see getJSCalls().
 */
public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners =
      new CopyOnWriteArraySet<>();
  private final List<Object[]> mJSCalls = new CopyOnWriteArrayList<>();
  private volatile @Nullable List<NativeModule> mNativeModules;
  private @Nullable Supplier<List<NativeModule>> mNativeModuleFactory;
  private volatile @Nullable WeakReference<Activity> mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** Sets how the modules getNativeModule looks in are made: once, on the first call. */
  public void setNativeModules(Supplier<List<NativeModule>> factory) {
    mNativeModuleFactory = factory;
  }

  /** The first module that is an instance of moduleClass, or null. */
  public @Nullable <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    synchronized (this) {
      if (mNativeModules == null) {
        mNativeModules = mNativeModuleFactory == null
            ? Collections.<NativeModule>emptyList() : new ArrayList<>(mNativeModuleFactory.get());
      }
    }
    for (NativeModule module : mNativeModules) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  /** An implementation of jsInterface whose every call is added to getJSCalls(). */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    Object module = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
              case "equals": return proxy == args[0];
              case "hashCode": return System.identityHashCode(proxy);
              default: return jsInterface.getSimpleName();
            }
          }
          int argCount = args == null ? 0 : args.length;
          Object[] call = new Object[2 + argCount];
          call[0] = jsInterface.getSimpleName();
          call[1] = method.getName();
          if (argCount > 0) {
            System.arraycopy(args, 0, call, 2, argCount);
          }
          mJSCalls.add(call);
          return null;
        });
    return jsInterface.cast(module);
  }

  /**
   * What was sent to JavaScript through getJSModule, oldest first. Each entry is {JS module
   * interface simple name, method name, arguments...}, e.g. {"RCTDeviceEventEmitter", "emit",
   * "nativeMessage", map} or {"RCTEventEmitter", "receiveEvent", viewTag, "topMessage", map}.
   */
  public List<Object[]> getJSCalls() {
    return new ArrayList<>(mJSCalls);
  }

  public @Nullable Activity getCurrentActivity() {
    WeakReference<Activity> activity = mCurrentActivity;
    return activity == null ? null : activity.get();
  }

  public boolean hasCurrentActivity() {
    return getCurrentActivity() != null;
  }

  /** The host activity resumed; it becomes the current activity. */
  public void onHostResume(@Nullable Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  /** The host activity was destroyed; there is no current activity any more. */
  public void onHostDestroy() {
    mCurrentActivity = null;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.remove(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(@Nullable Activity activity, Intent intent) {
    if (activity != null) {
      mCurrentActivity = new WeakReference<>(activity);
    }
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onNewIntent(intent);
    }
  }
}
