// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.modules.core;

/** Does the activity's own back handling when React does not take the back press. */
public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
