// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.common;

/** Where a ReactInstanceManager is in its host activity's lifecycle. */
public enum LifecycleState {
  BEFORE_CREATE,
  BEFORE_RESUME,
  RESUMED,
}
