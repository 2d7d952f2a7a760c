// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One React instance: builds its ReactApplicationContext with the packages' native modules and
 * view managers, and follows the host activity's lifecycle.
 */
public class ReactInstanceManager {
  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private final List<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();
  private volatile @Nullable ReactApplicationContext mCurrentReactContext;
  private List<NativeModule> mNativeModules = Collections.emptyList();
  private @Nullable List<ViewManager> mViewManagers;
  private @Nullable Activity mCurrentActivity;
  private @Nullable DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
  private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = new ArrayList<>(packages);
  }

  /**
   * Builds the context now, on the calling thread, unless it exists already. Its modules are
   * initialized and it gets the current activity if the host is resumed; the
   * ReactInstanceEventListeners are called in a later main-Looper turn (as in React Native, where
   * the context arrives asynchronously), so a listener added right after this call is told too.
   */
  public synchronized void createReactContextInBackground() {
    if (mCurrentReactContext != null) {
      return;
    }
    final ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
    // The packages' modules are made when JS first asks for one (getNativeModule), as lazily
    // loaded native modules are: by then the React activity is usually the current one.
    context.setNativeModules(() -> createNativeModules(context));
    getOrCreateViewManagers(context);
    mCurrentReactContext = context;
    if (mLifecycleState == LifecycleState.RESUMED) {
      context.onHostResume(mCurrentActivity);
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      if (mCurrentReactContext == context) {
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
          listener.onReactContextInitialized(context);
        }
      }
    });
  }

  private synchronized List<NativeModule> createNativeModules(ReactApplicationContext context) {
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    mNativeModules = modules;
    for (NativeModule module : modules) {
      module.initialize();
    }
    return modules;
  }

  public @Nullable ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /** The view managers of the packages, created with the given context on first call. */
  public synchronized List<ViewManager> getOrCreateViewManagers(ReactApplicationContext catalystApplicationContext) {
    if (mViewManagers == null) {
      List<ViewManager> viewManagers = new ArrayList<>();
      for (ReactPackage reactPackage : mPackages) {
        viewManagers.addAll(reactPackage.createViewManagers(catalystApplicationContext));
      }
      mViewManagers = viewManagers;
    }
    return mViewManagers;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    mReactInstanceEventListeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    mReactInstanceEventListeners.remove(listener);
  }

  public LifecycleState getLifecycleState() {
    return mLifecycleState;
  }

  public synchronized void onHostResume(@Nullable Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
    mDefaultBackButtonImpl = defaultBackButtonImpl;
    onHostResume(activity);
  }

  public synchronized void onHostResume(@Nullable Activity activity) {
    mCurrentActivity = activity;
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostResume(activity);
    }
    mLifecycleState = LifecycleState.RESUMED;
  }

  /** Throws IllegalStateException when activity is not the current activity. */
  public synchronized void onHostPause(@Nullable Activity activity) {
    if (mCurrentActivity != null && activity != mCurrentActivity) {
      throw new IllegalStateException("Pausing an activity that is not the current activity");
    }
    onHostPause();
  }

  public synchronized void onHostPause() {
    mDefaultBackButtonImpl = null;
    mLifecycleState = LifecycleState.BEFORE_RESUME;
  }

  /** Does nothing unless activity is the current activity. */
  public synchronized void onHostDestroy(@Nullable Activity activity) {
    if (activity == mCurrentActivity) {
      onHostDestroy();
    }
  }

  public synchronized void onHostDestroy() {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostDestroy();
    }
    mCurrentActivity = null;
    mLifecycleState = LifecycleState.BEFORE_CREATE;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    ReactContext context = mCurrentReactContext;
    if (context != null) {
      context.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    ReactContext context = mCurrentReactContext;
    if (context != null) {
      context.onNewIntent(mCurrentActivity, intent);
    }
  }

  /**
   * Without a context the activity's own back handling runs; with one, "hardwareBackPress" is
   * emitted to JavaScript, which would decide (here nothing answers, so the press ends there).
   */
  public void onBackPressed() {
    ReactContext context = mCurrentReactContext;
    if (context == null) {
      if (mDefaultBackButtonImpl != null) {
        mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
      }
    } else {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
    }
  }

  /** Drops the context, invalidating its modules; ReactNativeHost.clear() calls this. */
  public synchronized void destroy() {
    ReactApplicationContext context = mCurrentReactContext;
    if (context != null) {
      context.onHostDestroy();
      for (NativeModule module : mNativeModules) {
        module.invalidate();
      }
    }
    mCurrentReactContext = null;
    mNativeModules = Collections.emptyList();
    mViewManagers = null;
    mCurrentActivity = null;
    mDefaultBackButtonImpl = null;
    mLifecycleState = LifecycleState.BEFORE_CREATE;
  }
}
