/*
 * Joins strings with linkChar only between neighbours: {"a","b"} with "," gives "a,b", an empty
 * array gives "", and a null array throws.
 */
package com.calledor.cps.util;

public class StringUtil {
    public static String join(String[] strings, String linkChar) {
        StringBuffer sb = new StringBuffer();
        int count = strings.length;
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                sb.append(strings[i]);
            } else {
                sb.append(strings[i] + linkChar);
            }
        }
        return sb.toString();
    }
}
