/*
 * Runs a React Native screen inside an activity. It reuses a root view that RNRootViewPreLoader
 * cached under the component name, or else creates, starts and caches a new one. Either way the
 * view is detached from any earlier parent so the activity can attach it again. On host destroy
 * the view is unmounted and the instance manager is told that this activity is going away.
 */
package com.calledor.cps.rn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;

public class RNDelegate extends ReactDelegate {
  private final Activity mActivity;
  private String mMainComponentName;
  private ReactRootView mReactRootView;
  private Bundle mLaunchOptions;
  private ReactNativeHost reactNativeHost;

  /**
   * @param activity Activity
   * @param reactNativeHost ReactNativeHost
   * @param mainComponentName android main component name
   * @param launchOptions launch arguments
   */
  public RNDelegate(Activity activity, ReactNativeHost reactNativeHost,
                    @Nullable String mainComponentName, @Nullable Bundle launchOptions) {
    super(activity, reactNativeHost, mainComponentName, launchOptions);
    mActivity = activity;
    this.reactNativeHost = reactNativeHost;
    mMainComponentName = mainComponentName;
    mLaunchOptions = launchOptions;
  }

  @Override
  public void loadApp() {
    loadApp(mMainComponentName);
  }

  @Override
  public void loadApp(String mainComponentName) {
    // For a cached view, the preloader also rebases its MutableContextWrapper onto this activity
    // before returning it.
    mReactRootView = RNRootViewPreLoader.getReactRootView(mActivity, mainComponentName);
    try {
      if (mReactRootView == null) {
        Log.d("koma", "loadApp without Cache");
        //之前没有预加载过
        RNRootViewPreLoader.resetReactContext();
        // The preloader's stored ReactContext was cleared just above, as its resetReactContext
        // requires before createRootView. The new view is cached below under the same name, so a
        // later loadApp for this component takes the cached branch.
        mReactRootView = createRootView();
        mReactRootView.startReactApplication(
            getReactInstanceManager(),
            mainComponentName,
            mLaunchOptions);
        RNRootViewPreLoader.setReactRootView(mainComponentName, mReactRootView);
      } else {
        Log.d("koma", "loadApp with Cache");
      }
      // An Android view can have only one parent, so a view still attached to an earlier screen
      // must be removed before the caller adds it here; adding it while attached would throw.
      ViewParent parent = mReactRootView.getParent();
      if (parent != null) {
        ((ViewGroup) parent).removeView(mReactRootView);
      }
    } catch (Exception ex) {
      // The exception is printed and swallowed, so mReactRootView may be null or not started after
      // a failure.
      ex.printStackTrace();
    }
  }

  @Override
  public ReactRootView getReactRootView() {
    return mReactRootView;
  }

  @Override
  public void onHostDestroy() {
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
    // Checking hasInstance first keeps teardown from building a new instance manager through
    // getReactInstanceManager.
    if (reactNativeHost != null && reactNativeHost.hasInstance()) {
      reactNativeHost.getReactInstanceManager().onHostDestroy(mActivity);
    }
  }
}
