// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * A map as JavaScript objects arrive in Java. Numbers are doubles. getBoolean/getDouble/getInt
 * throw NoSuchKeyException for a missing or null value; getString/getMap/getArray return null for
 * a missing key; isNull and getType throw NoSuchKeyException for a missing key; a value of another
 * type throws UnexpectedNativeTypeException.
 */
public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  @Nullable String getString(String name);

  @Nullable ReadableArray getArray(String name);

  @Nullable ReadableMap getMap(String name);

  Dynamic getDynamic(String name);

  ReadableType getType(String name);

  ReadableMapKeySetIterator keySetIterator();

  /** A copy with nested maps and arrays turned into HashMap and ArrayList; numbers are Double. */
  HashMap<String, Object> toHashMap();
}
