/*
 * Converts between dp and pixels using the display density cached by init, which must run first.
 * The context arguments are unused. Results round half up, so 10.3 dp at density 3 gives 31 px.
 */
package com.calledor.cps.util;

import android.content.Context;

public class DensityUtil {

    private static float ms_scale;

    public static void init(Context context){
        ms_scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * ms_scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dp(Context context, float pxValue) {
        return (int) (pxValue / ms_scale + 0.5f);
    }

}
