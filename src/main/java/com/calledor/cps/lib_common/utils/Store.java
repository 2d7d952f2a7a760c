/*
 * Persists string values in two separate ways. set/get keep each key in its own private
 * SharedPreferences file, while setStorage/getStorage write each value to a file in a FileCache
 * folder under the disk cache directory. The two stores share no data, so a value written with set
 * is never returned by getStorage, and the reverse is also true.
 */
package com.calledor.cps.lib_common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Store {

    /**
     * Prepended to every key in set and get to form the preferences file name, so key user maps to
     * file FishStoreKey_user. Changing it leaves all earlier values unreachable.
     */
    private static String keyPrefix = "FishStoreKey_";

    public static void set(Context context, String key, String value) {
        key = keyPrefix + key;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Each preferences file holds one entry under the fixed name data. commit writes
        // synchronously before returning.
        editor.putString("data", value);
        editor.commit();
    }

    public static String get(Context context, String key) {
        key = keyPrefix + key;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when the key was never set.
        return pref.getString("data", "");
    }

    public static void setStorage(Context context, String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }

        String root = DiskStatus.getDiskCacheDir(context);
        File dir = new File(root, "FileCache");
        FileOutputStream fileOutputStream = null;
        try {
            if (!dir.exists()) {
                // mkdir creates only the last folder. If the cache root is missing, the open below
                // fails and nothing is written.
                dir.mkdir();
            }
            // The key is passed through SystemInfo.md5 to form the file name, so each key text
            // maps to one cache file.
            String hash = SystemInfo.md5(key);
            File cacheFile = new File(dir, hash);

            // Opens without append, so an earlier value for the same key is replaced in full.
            fileOutputStream = new FileOutputStream(cacheFile);
            fileOutputStream.write(value.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String getStorage(Context context, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        String root = DiskStatus.getDiskCacheDir(context);
        File dir = new File(root, "FileCache");
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream baos = null;

        try {
            if (!dir.exists()) {
                return null;
            }
            String hash = SystemInfo.md5(key);
            File cacheFile = new File(dir, hash);

            // Null, unlike the empty string from get, marks a missing key, a missing file or a
            // failed read.
            if (!cacheFile.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(cacheFile);
            baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int n;
            while ((n = fileInputStream.read(buff)) != -1) {
                baos.write(buff, 0, n);
            }
            baos.close();
            fileInputStream.close();
            return baos.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            try {
                if(baos!=null) {
                    baos.close();
                }
                if(fileInputStream!=null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }
}
