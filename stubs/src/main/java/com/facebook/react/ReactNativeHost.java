// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

/** Holds the app's one ReactInstanceManager, made on first use from getPackages(). */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private @Nullable ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  public synchronized boolean hasInstance() {
    return mReactInstanceManager != null;
  }

  /** Destroys the instance manager; the next getReactInstanceManager() makes a new one. */
  public synchronized void clear() {
    if (mReactInstanceManager != null) {
      mReactInstanceManager.destroy();
      mReactInstanceManager = null;
    }
  }

  /** Path of the JS entry file on the packager; unused here, since no bundle is loaded. */
  protected @Nullable String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
