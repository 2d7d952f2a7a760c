/*
 * Sets or clears a vendor-specific dark-icon bit in the status bar of an activity's window, using
 * reflection on hidden fields of WindowManager.LayoutParams. It returns true only after both
 * fields were found and the window attributes were written back. Any reflection failure is printed
 * and gives false.
 */
package com.calledor.cps.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class FlymeHelper implements IHelper {
    @Override
    public boolean setStatusBarLightMode(Activity activity, boolean darkMode) {
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, so it is read with a null target, while the flag
                // word belongs to this window's params instance.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (darkMode) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Editing the params object alone changes nothing on screen until it is passed
                // back through setAttributes.
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
