/*
 * Classifies an image source as an http(s) link, a base64 data URI, or invalid, and pairs the
 * category constant with the unchanged string.
 */
package com.calledor.cps.util;

import android.util.Log;
import android.util.Pair;

public class ImageUrlUtil {
    // base64图片链接;
    public static final String IMAGE_URL_BASE64 = "base64";
    // http/https 网络图片;
    public static final String IMAGE_URL_HTTP = "http/https";
    // 非法图片;
    public static final String IMAGE_URL_FAIL = "fail";

    public static Pair<String, String> storageImage(String src) {
        if (src.matches("^(http|https)://.+$")) {
            Log.d("Dragon", "网络图片链接,src:"+src);
            return new Pair<>(IMAGE_URL_HTTP, src);
        } else if (src.matches("^data:image/.+;base64,(.+)$")) {
            Log.d("Dragon", "图片链接,src: base64");
            return new Pair<>(IMAGE_URL_BASE64, src);
        } else {
            Log.d("Dragon", "图片链接非法,src:"+src);
            return new Pair<>(IMAGE_URL_FAIL, src);
        }
    }
}
