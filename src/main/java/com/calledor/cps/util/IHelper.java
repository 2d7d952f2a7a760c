/*
 * Contract for switching an activity's status bar mode, reporting success.
 */
package com.calledor.cps.util;

import android.app.Activity;

public interface IHelper {
    boolean setStatusBarLightMode(Activity activity, boolean darkMode);
}
