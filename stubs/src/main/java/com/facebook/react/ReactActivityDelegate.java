// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.PermissionListener;

/** Does a ReactActivity's React work through a ReactDelegate made in onCreate. */
public class ReactActivityDelegate {
  private final Activity mActivity;
  private final @Nullable String mMainComponentName;
  private @Nullable ReactDelegate mReactDelegate;
  private @Nullable PermissionListener mPermissionListener;
  private @Nullable Runnable mPendingPermissionResult;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected @Nullable Bundle getLaunchOptions() {
    return null;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getPlainActivity());
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getPlainActivity().getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return mReactDelegate.getReactInstanceManager();
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  /** Loads the app when a component name was given; its root view becomes the content view. */
  protected void onCreate(Bundle savedInstanceState) {
    mReactDelegate = new ReactDelegate(getPlainActivity(), getReactNativeHost(), getMainComponentName(),
        getLaunchOptions()) {
      @Override
      protected ReactRootView createRootView() {
        return ReactActivityDelegate.this.createRootView();
      }
    };
    if (mMainComponentName != null) {
      loadApp(mMainComponentName);
    }
  }

  protected void loadApp(String appKey) {
    mReactDelegate.loadApp(appKey);
    getPlainActivity().setContentView(mReactDelegate.getReactRootView());
  }

  protected void onPause() {
    mReactDelegate.onHostPause();
  }

  /** Also hands a permission result received while paused to the PermissionListener. */
  protected void onResume() {
    mReactDelegate.onHostResume();
    if (mPendingPermissionResult != null) {
      mPendingPermissionResult.run();
      mPendingPermissionResult = null;
    }
  }

  protected void onDestroy() {
    mReactDelegate.onHostDestroy();
  }

  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    mReactDelegate.onActivityResult(requestCode, resultCode, data, true);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return mReactDelegate.shouldShowDevMenuOrReload(keyCode, event);
  }

  public boolean onBackPressed() {
    return mReactDelegate.onBackPressed();
  }

  /** True when the intent went to the React instance's ActivityEventListeners. */
  public boolean onNewIntent(Intent intent) {
    if (getReactNativeHost().hasInstance()) {
      getReactInstanceManager().onNewIntent(intent);
      return true;
    }
    return false;
  }

  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    mPermissionListener = listener;
    getPlainActivity().requestPermissions(permissions, requestCode);
  }

  /** The result reaches the listener on the next onResume; it is dropped once it returns true. */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    mPendingPermissionResult = () -> {
      if (mPermissionListener != null
          && mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        mPermissionListener = null;
      }
    };
  }

  protected Activity getPlainActivity() {
    return mActivity;
  }
}
