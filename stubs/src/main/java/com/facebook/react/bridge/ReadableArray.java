// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/** An array as JavaScript arrays arrive in Java; numbers are doubles. Index errors throw. */
public interface ReadableArray {
  int size();

  boolean isNull(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  int getInt(int index);

  @Nullable String getString(int index);

  @Nullable ReadableArray getArray(int index);

  @Nullable ReadableMap getMap(int index);

  Dynamic getDynamic(int index);

  ReadableType getType(int index);

  /** A copy with nested maps and arrays turned into HashMap and ArrayList; numbers are Double. */
  ArrayList<Object> toArrayList();
}
