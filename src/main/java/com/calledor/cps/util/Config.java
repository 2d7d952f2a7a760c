/*
 * Loads a Properties file from the config_release raw resource in init, then serves lookups by key
 * and returns an empty string for absent keys.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.util.Log;

import com.calledor.cps.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    private static Properties ms_props;

    /**
     * Must run before get, which reads the static Properties without a null check. A failed load
     * is only printed, leaving the set empty.
     */
    public static void init(Context context){
        ms_props = new Properties();
        Log.d("Config", "false");
        try (InputStream stream = context.getResources().openRawResource(R.raw.config_release)) {
            ms_props.load(stream);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public static String get(String key){
        String ret = ms_props.getProperty(key, "");
        Log.d("Config", key + "," + ret);
        return ret;
    }

}
