// Stand-in for React Native's Java API; no JavaScript runs (the JS bundle is not part of this project).
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReadableArray;

/** Creates the native views of one JavaScript component; C is React Native's shadow-node type (no layout runs here). */
public abstract class ViewManager<T extends View, C> extends BaseJavaModule {
  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** A command JavaScript sends to one of the views; none by default. */
  public void receiveCommand(T root, String commandId, @Nullable ReadableArray args) {}
}
