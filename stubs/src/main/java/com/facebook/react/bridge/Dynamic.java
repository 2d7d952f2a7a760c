// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** One value of a ReadableMap or ReadableArray, read when asked (so a missing key fails only then). */
public interface Dynamic {
  boolean isNull();

  int asInt();

  @Nullable String asString();

  @Nullable ReadableArray asArray();

  @Nullable ReadableMap asMap();

  ReadableType getType();
}
