// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

/** Thrown when a map or array value is read as a type it does not have. */
public class UnexpectedNativeTypeException extends RuntimeException {
  public UnexpectedNativeTypeException(String msg) {
    super(msg);
  }
}
