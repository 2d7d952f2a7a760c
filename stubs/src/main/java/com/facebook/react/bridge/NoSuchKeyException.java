// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

/** Thrown when a map has no value for a key that must have one. */
public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String msg) {
    super(msg);
  }
}
