// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react;

/** Implemented by the Application; ReactActivityDelegate gets its ReactNativeHost here. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
