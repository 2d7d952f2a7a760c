// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The WritableMap of this stand-in (Arguments.createMap()); keys keep their insertion order. */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return mBackingMap.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return present(name) == null;
  }

  @Override
  public boolean getBoolean(String name) {
    return required(name, Boolean.class);
  }

  @Override
  public double getDouble(String name) {
    return required(name, Number.class).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return required(name, Number.class).intValue();
  }

  @Override
  public @Nullable String getString(String name) {
    return optional(name, String.class);
  }

  @Override
  public @Nullable ReadableArray getArray(String name) {
    return optional(name, ReadableArray.class);
  }

  @Override
  public @Nullable ReadableMap getMap(String name) {
    return optional(name, ReadableMap.class);
  }

  @Override
  public Dynamic getDynamic(String name) {
    return new DynamicFromMap(this, name);
  }

  @Override
  public ReadableType getType(String name) {
    return typeOf(present(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = new ArrayList<>(mBackingMap.keySet()).iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
      copy.put(entry.getKey(), toPlain(entry.getValue()));
    }
    return copy;
  }

  @Override
  public void putNull(String key) {
    mBackingMap.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mBackingMap.put(key, (double) value);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable ReadableArray value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putMap(String key, @Nullable ReadableMap value) {
    mBackingMap.put(key, value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaOnlyMap && mBackingMap.equals(((JavaOnlyMap) o).mBackingMap);
  }

  @Override
  public int hashCode() {
    return mBackingMap.hashCode();
  }

  @Override
  public String toString() {
    return mBackingMap.toString();
  }

  private Object present(String name) {
    if (!mBackingMap.containsKey(name)) {
      // A missing key throws here, so isNull and getType fail for it. React Native's
      // JavaOnlyMap.isNull just reads the value and returns true for a missing key.
      throw new NoSuchKeyException(name);
    }
    return mBackingMap.get(name);
  }

  private <T> T required(String name, Class<T> type) {
    Object value = present(name);
    // A null value counts as missing for getBoolean, getDouble and getInt. React Native's
    // JavaOnlyMap unboxes it and fails with NullPointerException instead.
    if (value == null) {
      throw new NoSuchKeyException(name);
    }
    return cast("key " + name, value, type);
  }

  private <T> T optional(String name, Class<T> type) {
    Object value = mBackingMap.get(name);
    return value == null ? null : cast("key " + name, value, type);
  }

  static <T> T cast(String where, @Nullable Object value, Class<T> type) {
    // React Native's JavaOnlyMap casts plainly, so a value of another type gives
    // ClassCastException there, not this exception.
    if (!type.isInstance(value)) {
      throw new UnexpectedNativeTypeException("Value for " + where + " cannot be cast from "
          + (value == null ? "null" : value.getClass().getSimpleName()) + " to " + type.getSimpleName());
    }
    return type.cast(value);
  }

  static ReadableType typeOf(@Nullable Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    if (value instanceof ReadableArray) return ReadableType.Array;
    throw new UnexpectedNativeTypeException("Unsupported value " + value.getClass().getName());
  }

  static @Nullable Object toPlain(@Nullable Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }
}
