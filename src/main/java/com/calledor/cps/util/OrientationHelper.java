/*
 * Requests a screen orientation on an Activity and then checks the result. Each call sets the
 * request and posts a check on the decor view 150 ms later. The check compares both the requested
 * orientation and the display rotation with the target, and on a mismatch it calls
 * applyOrientation again with the attempt count raised. The chain stops once both match, the
 * Activity is finishing or destroyed, or the attempt limit is reached.
 */
package com.calledor.cps.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Surface;
import android.view.View;

/**
 * 设备方向处理工具类。
 *
 * <p>{@code setRequestedOrientation} 之后延迟 150ms 校验 REQUESTED 是否生效、
 * {@code Display.getRotation()} 与请求方向是否匹配；任一不满足则重新请求一次，最多尝试 3 次。
 */
public final class OrientationHelper {

    private static final String TAG = "OrientationFix";
    private static final long VERIFY_DELAY_MS = 150L;
    private static final int MAX_ATTEMPTS = 3;

    private OrientationHelper() {}

    /**
     * 应用方向请求。
     *
     * @param activity          目标 Activity
     * @param targetOrientation ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 或 LANDSCAPE
     */
    public static void applyOrientation(final Activity activity, final int targetOrientation) {
        applyOrientation(activity, targetOrientation, 0);
    }

    private static void applyOrientation(final Activity activity,
                                         final int targetOrientation,
                                         final int attempt) {
        activity.setRequestedOrientation(targetOrientation);

        final View decor = activity.getWindow().getDecorView();
        // Posting on the decor view runs the check on the UI thread. A finishing or destroyed
        // Activity ends the chain silently, without logging.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                boolean committed = activity.getRequestedOrientation() == targetOrientation;
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                boolean displayMatched = isDisplayMatched(targetOrientation, rotation);
                // REQUESTED 未生效或 Display 未对齐时需要重试
                boolean needRetry = !committed || !displayMatched;
                // attempt counts from 0, so only attempts 0 and 1 can retry. Attempt 2 logs
                // completion even if the orientation is still wrong, which means
                // setRequestedOrientation runs at most three times, over about 450 ms.
                if (needRetry && attempt + 1 < MAX_ATTEMPTS) {
                    Log.w(TAG, "方向请求未生效(尝试 " + (attempt + 1) + "/" + MAX_ATTEMPTS
                            + "), committed=" + committed + ", rotation=" + rotation + ", "
                            + VERIFY_DELAY_MS + "ms 后重试");
                    applyOrientation(activity, targetOrientation, attempt + 1);
                } else {
                    Log.i(TAG, "方向设置完成: displayMatched=" + displayMatched
                            + ", rotation=" + rotation + ", attempt=" + (attempt + 1));
                }
            }
        }, VERIFY_DELAY_MS);
    }

    /**
     * 判断 Display 旋转是否与请求方向一致。
     * PORTRAIT/REVERSE_PORTRAIT 需要 rotation=0/2，LANDSCAPE/REVERSE_LANDSCAPE 需要 rotation=1/3。
     * 其它方向不做强校验（SENSOR/UNSPECIFIED 类），一律认为已生效。
     */
    private static boolean isDisplayMatched(int targetOrientation, int rotation) {
        boolean wantPortrait = targetOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || targetOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        boolean wantLandscape = targetOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || targetOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        boolean rotIsLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        if (wantPortrait) {
            // Portrait accepts any rotation other than 90 or 270, so both 0 and 180 pass.
            return !rotIsLandscape;
        }
        if (wantLandscape) {
            return rotIsLandscape;
        }
        return true;
    }
}
