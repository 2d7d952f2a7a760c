/*
 * Turns a hex colour string into an Android colour int, accepting #AARRGGBB or #RRGGBB and falling
 * back to opaque white for anything else.
 */
package com.calledor.cps.util;

import android.graphics.Color;

import java.util.regex.Pattern;

public class ColorUtil {

    public static int hexToInt(String hex){
        String target = "#ffffffff";
        if(Pattern.matches("^#[a-f0-9A-F]{8}$", hex)){
            target = hex;
        }else if(Pattern.matches("^#[a-f0-9A-F]{6}$", hex)){
            target = "#ff" + hex.substring(1, 7);
        }
        return Color.parseColor(target);
    }

}
