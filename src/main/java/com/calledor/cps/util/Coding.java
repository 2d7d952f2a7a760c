/*
 * Converts strings to and from Base64, using the platform default charset for the string bytes.
 * Encoded output includes the line breaks that Base64.DEFAULT adds.
 */
package com.calledor.cps.util;

import android.util.Base64;

public class Coding {

    public static String encodeBase64(String str) {
        return new String(Base64.encode(str.getBytes(), Base64.DEFAULT));
    }

    public static String decodeBase64(String str) {
        return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }

}
