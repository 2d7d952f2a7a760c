/*
 * Sends a payload map to JavaScript as a "nativeMessage" device event, through the
 * RCTDeviceEventEmitter module of the given ReactContext.
 */
package com.calledor.cps.rn.util;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NotificationUtil {
  public enum NativeEventName {
    NATIVE_MESSAGE(1, "nativeMessage");

    NativeEventName(int index, String name) {
      this.name = name;
      this.index = index;
    }

    private String name;
    private int index;
  }

  public static void sendMessage(ReactContext reactContext, WritableMap map) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(NativeEventName.NATIVE_MESSAGE.name, map);
  }
}
