// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/** Connects one activity, its ReactRootView and the host's ReactInstanceManager. */
public class ReactDelegate {
  private final Activity mActivity;
  private final ReactNativeHost mReactNativeHost;
  private final @Nullable String mMainComponentName;
  private final @Nullable Bundle mLaunchOptions;
  private @Nullable ReactRootView mReactRootView;

  public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, @Nullable String appKey,
      @Nullable Bundle launchOptions) {
    mActivity = activity;
    mReactNativeHost = reactNativeHost;
    mMainComponentName = appKey;
    mLaunchOptions = launchOptions;
  }

  /** Throws ClassCastException when the activity is not a DefaultHardwareBackBtnHandler. */
  public void onHostResume() {
    if (mReactNativeHost.hasInstance()) {
      if (!(mActivity instanceof DefaultHardwareBackBtnHandler)) {
        throw new ClassCastException("Host Activity does not implement DefaultHardwareBackBtnHandler");
      }
      getReactInstanceManager().onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
    }
  }

  public void onHostPause() {
    if (mReactNativeHost.hasInstance()) {
      getReactInstanceManager().onHostPause(mActivity);
    }
  }

  public void onHostDestroy() {
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
    if (mReactNativeHost.hasInstance()) {
      getReactInstanceManager().onHostDestroy(mActivity);
    }
  }

  /** True when React took the press (see ReactInstanceManager.onBackPressed). */
  public boolean onBackPressed() {
    if (mReactNativeHost.hasInstance()) {
      getReactInstanceManager().onBackPressed();
      return true;
    }
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data,
      boolean shouldForwardToReactInstance) {
    if (mReactNativeHost.hasInstance() && shouldForwardToReactInstance) {
      getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
    }
  }

  public void loadApp() {
    loadApp(mMainComponentName);
  }

  /** Throws IllegalStateException when an app is already loaded. */
  public void loadApp(String appKey) {
    if (mReactRootView != null) {
      throw new IllegalStateException("Cannot loadApp while app is already running.");
    }
    mReactRootView = createRootView();
    mReactRootView.startReactApplication(getReactInstanceManager(), appKey, mLaunchOptions);
  }

  public @Nullable ReactRootView getReactRootView() {
    return mReactRootView;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  /**
   * True for the menu key under developer support, where React Native opens its dev menu (there
   * is none here); false otherwise.
   */
  public boolean shouldShowDevMenuOrReload(int keyCode, KeyEvent event) {
    return mReactNativeHost.hasInstance() && mReactNativeHost.getUseDeveloperSupport()
        && keyCode == KeyEvent.KEYCODE_MENU;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return mReactNativeHost.getReactInstanceManager();
  }
}
