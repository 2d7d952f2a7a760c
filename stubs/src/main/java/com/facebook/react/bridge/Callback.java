// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
