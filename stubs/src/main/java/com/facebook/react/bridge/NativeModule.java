// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

/** A Java object offered to JavaScript under getName(); ReactInstanceManager creates them from its packages. */
public interface NativeModule {
  String getName();

  /** Called once the ReactContext that holds the module has been set up. */
  default void initialize() {}

  /** Called when the ReactInstanceManager that created the module is destroyed. */
  default void invalidate() {}
}
