// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** The WritableArray of this stand-in (Arguments.createArray()). */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> mBackingList = new ArrayList<>();

  @Override
  public int size() {
    return mBackingList.size();
  }

  @Override
  public boolean isNull(int index) {
    return mBackingList.get(index) == null;
  }

  @Override
  public boolean getBoolean(int index) {
    return element(index, Boolean.class);
  }

  @Override
  public double getDouble(int index) {
    return element(index, Number.class).doubleValue();
  }

  @Override
  public int getInt(int index) {
    return element(index, Number.class).intValue();
  }

  @Override
  public @Nullable String getString(int index) {
    return nullableElement(index, String.class);
  }

  @Override
  public @Nullable ReadableArray getArray(int index) {
    return nullableElement(index, ReadableArray.class);
  }

  @Override
  public @Nullable ReadableMap getMap(int index) {
    return nullableElement(index, ReadableMap.class);
  }

  @Override
  public Dynamic getDynamic(int index) {
    return new DynamicFromArray(this, index);
  }

  @Override
  public ReadableType getType(int index) {
    return JavaOnlyMap.typeOf(mBackingList.get(index));
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>(mBackingList.size());
    for (Object value : mBackingList) {
      copy.add(JavaOnlyMap.toPlain(value));
    }
    return copy;
  }

  @Override
  public void pushNull() {
    mBackingList.add(null);
  }

  @Override
  public void pushBoolean(boolean value) {
    mBackingList.add(value);
  }

  @Override
  public void pushDouble(double value) {
    mBackingList.add(value);
  }

  @Override
  public void pushInt(int value) {
    mBackingList.add((double) value);
  }

  @Override
  public void pushString(@Nullable String value) {
    mBackingList.add(value);
  }

  @Override
  public void pushArray(@Nullable ReadableArray array) {
    mBackingList.add(array);
  }

  @Override
  public void pushMap(@Nullable ReadableMap map) {
    mBackingList.add(map);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JavaOnlyArray && mBackingList.equals(((JavaOnlyArray) o).mBackingList);
  }

  @Override
  public int hashCode() {
    return mBackingList.hashCode();
  }

  @Override
  public String toString() {
    return mBackingList.toString();
  }

  private <T> T element(int index, Class<T> type) {
    // A wrong type throws UnexpectedNativeTypeException here, and so does a null element for
    // getBoolean, getDouble and getInt. React Native's JavaOnlyArray uses a plain cast, so it
    // throws ClassCastException or NullPointerException instead.
    return JavaOnlyMap.cast("index " + index, mBackingList.get(index), type);
  }

  private <T> T nullableElement(int index, Class<T> type) {
    Object value = mBackingList.get(index);
    return value == null ? null : JavaOnlyMap.cast("index " + index, value, type);
  }
}
