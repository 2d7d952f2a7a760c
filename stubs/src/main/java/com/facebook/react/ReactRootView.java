// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/** The view a JavaScript app component would render into; here it stays empty. */
public class ReactRootView extends FrameLayout {
  private @Nullable ReactInstanceManager mReactInstanceManager;
  private @Nullable String mJSModuleName;
  private @Nullable Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  /**
   * Records the component and its initial properties, has the instance manager build its context
   * if it has none yet, and attaches this view to it. Throws IllegalStateException when the view
   * is already attached.
   */
  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
      @Nullable Bundle initialProperties) {
    if (mReactInstanceManager != null) {
      throw new IllegalStateException("This root view has already been attached to a ReactInstanceManager");
    }
    mReactInstanceManager = reactInstanceManager;
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    reactInstanceManager.createReactContextInBackground();
  }

  /** Detaches the view from its instance manager; the module name and properties stay. */
  public void unmountReactApplication() {
    mReactInstanceManager = null;
  }

  /** The instance manager this view is attached to, or null when not started or unmounted. */
  public @Nullable ReactInstanceManager getReactInstanceManager() {
    return mReactInstanceManager;
  }

  public @Nullable String getJSModuleName() {
    return mJSModuleName;
  }

  public @Nullable Bundle getAppProperties() {
    return mAppProperties;
  }
}
