/*
 * Delays a FinishListener callback on context's main looper. sleep always reports code 0 with an
 * empty message and a null result, and sleepNoDestroy forwards that result only if
 * SystemInfo.isContextDestroy returns false.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.os.Handler;

import com.calledor.cps.lib_common.utils.SystemInfo;

public class Timer {
    public static void sleep(Context context, int millis, FinishListener<Object> listener) {
        new Handler(context.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(0, "", null);
                    }
                }, millis);
    }

    public static void sleepNoDestroy(Context context, int millis, FinishListener<Object> listener) {
        sleep(context, millis, new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String msg, Object result) {
                // Checked when the delay ends, not when it starts, so a context destroyed during
                // the wait gets no callback.
                if (SystemInfo.isContextDestroy(context)) {
                    return;
                }
                listener.onFinish(code, msg, result);
            }
        });
    }
}
