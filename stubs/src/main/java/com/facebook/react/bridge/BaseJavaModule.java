// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  /** Constants JavaScript would read from the module; none by default. */
  public @Nullable Map<String, Object> getConstants() {
    return null;
  }
}
