// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

final class DynamicFromArray implements Dynamic {
  private final ReadableArray mArray;
  private final int mIndex;

  DynamicFromArray(ReadableArray array, int index) {
    mArray = array;
    mIndex = index;
  }

  @Override public boolean isNull() { return mArray.isNull(mIndex); }
  @Override public int asInt() { return mArray.getInt(mIndex); }
  @Override public String asString() { return mArray.getString(mIndex); }
  @Override public ReadableArray asArray() { return mArray.getArray(mIndex); }
  @Override public ReadableMap asMap() { return mArray.getMap(mIndex); }
  @Override public ReadableType getType() { return mArray.getType(mIndex); }
}
