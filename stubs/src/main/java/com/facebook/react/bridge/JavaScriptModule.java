// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.bridge;

/** Marker for interfaces whose calls go to JavaScript; see ReactContext.getJSModule. */
public interface JavaScriptModule {}
