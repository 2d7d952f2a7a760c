/*
 * Reports whether the device runs Android Q (API 29) or later.
 */
package com.calledor.cps.util;

import android.os.Build;

public class VersionUtil {
  //是否使用应用私有目录
  public static Boolean isPrivateDirectory() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  };
}
