/*
 * Reads and writes WebView cookies through CookieManager while mirroring the sess, cps_sess, tk
 * and cps_tk cookies into XApplication's login-cookie store. set parses each Set-Cookie-style
 * value, records those login values with their domain, writes the raw value to CookieManager and
 * then persists it. get rebuilds the cookie string for a URL with the stored login cookies first,
 * followed by the WebView's other cookies.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.calledor.cps.XApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CookieUtil {

    public static void sync(Context context){
        CookieSyncManager.createInstance(context.getApplicationContext());
        // flush persists cookies on API 21 and later. Older versions sync through the
        // CookieSyncManager created just before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().flush();
        } else {
           CookieSyncManager.getInstance().sync();
        }
    }

    public static String get(Context context, String url) {
        Map<String,String> cookies = null;
        try {
            URL parsedUrl = new URL(url);
            // Any failure, such as a malformed URL, leaves cookies null, so the WebView's own
            // cookie string is returned unchanged.
            cookies = XApplication.getInstance().getLoginCookie(parsedUrl.getHost());
        }catch (Exception e){
        }

        if (cookies == null || cookies.keySet().size() == 0) {
            return CookieManager.getInstance().getCookie(url);
        }

        String valuesOld = CookieManager.getInstance().getCookie(url);
        // When login cookies exist but the WebView has none for this URL, the result is an empty
        // string rather than the stored login values.
        if (valuesOld == null) {
            return "";
        }
        // Example: stored {sess: A} with WebView cookies "sess=B; lang=zh" gives "sess=A;lang=zh",
        // because the stored value replaces the WebView cookie of the same name.
        String[] arrOld = valuesOld.split(";\\s?");
        ArrayList<String> arrNew = new ArrayList<>();
        for (String name : cookies.keySet()) {
            arrNew.add(name + "=" + cookies.get(name));
        }
        for (String row : arrOld) {
            int pos = row.indexOf('=');
            String name = row.substring(0, pos);
            if (!cookies.containsKey(name)) {
                arrNew.add(row);
            }
        }
        String[] ret = new String[arrNew.size()];
        arrNew.toArray(ret);
        return StringUtil.join(ret, ";");
    }

    public static void set(Context context, String url, String value) {
        // A deleted marker for a login cookie returns before anything is stored, so neither the
        // login store nor CookieManager receives that value.
        if (value.matches("^(sess|cps_sess|tk|cps_tk)=deleted;.+$")) {
            return;
        }
        // The groups capture the name, the value up to the first semicolon, and the domain
        // attribute. For example, "tk=abc; path=/; domain=d1" gives tk, abc and d1.
        Matcher m = Pattern.compile("^(sess|cps_sess|tk|cps_tk)=([^;]+).+domain=([^$;]+).*$").matcher(value);
        if (m != null && m.find()) {
            String name = m.group(1);
            String sess = m.group(2);
            String domain = m.group(3);
            XApplication.getInstance().setLoginCookie(context, name, sess, domain);
        }
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(url, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Batch form of set: each entry gets the same deleted-marker filter and login-cookie capture,
     * and everything is persisted once at the end through sync.
     */
    public static void set(Context context, String url, List<String> arr) {
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);

        Pattern p = Pattern.compile("^(sess|cps_sess|tk|cps_tk)=([^;]+).+domain=([^$;]+).*$");
        for (String value : arr) {
            Matcher m = p.matcher(value);

            if (value.matches("^(sess|cps_sess|tk|cps_tk)=deleted;.+$")) {
                continue;
            }

            if (m.find()) {
                String name = m.group(1);
                String sess = m.group(2);
                String domain = m.group(3);
                XApplication.getInstance().setLoginCookie(context, name, sess, domain);
            }

            CookieManager.getInstance().setCookie(url, value);
        }

        sync(context);
    }

}
