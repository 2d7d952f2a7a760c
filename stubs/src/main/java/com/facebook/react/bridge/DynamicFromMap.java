// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

final class DynamicFromMap implements Dynamic {
  private final ReadableMap mMap;
  private final String mName;

  DynamicFromMap(ReadableMap map, String name) {
    mMap = map;
    mName = name;
  }

  @Override public boolean isNull() { return mMap.isNull(mName); }
  @Override public int asInt() { return mMap.getInt(mName); }
  @Override public String asString() { return mMap.getString(mName); }
  @Override public ReadableArray asArray() { return mMap.getArray(mName); }
  @Override public ReadableMap asMap() { return mMap.getMap(mName); }
  @Override public ReadableType getType() { return mMap.getType(mName); }
}
