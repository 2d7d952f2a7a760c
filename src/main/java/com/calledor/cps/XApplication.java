package com.calledor.cps;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The application under its first name: the login cookies the app keeps for its hosts and the url
 * rules whose pages RN JS handles instead of the web view.
 */
public class XApplication extends Application {
    private static final String LOGIN_COOKIE_PREFS = "login_cookie";
    private static XApplication ms_instance;
    private final List<Pattern> m_interceptUrlRegExps = new ArrayList<>();

    public static XApplication getInstance() {
        return ms_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ms_instance = this;
    }

    /**
     * Stored as "domain|name" → value, so a later value for the same name and domain replaces it.
     */
    public void setLoginCookie(Context context, String name, String value, String domain) {
        context.getApplicationContext().getSharedPreferences(LOGIN_COOKIE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(domain.trim() + "|" + name, value).commit();
    }

    /**
     * The login cookies whose domain is the host or one of its parent domains.
     */
    public Map<String, String> getLoginCookie(String host) {
        Map<String, String> cookies = new HashMap<>();
        SharedPreferences prefs = getSharedPreferences(LOGIN_COOKIE_PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            String domain = key.substring(0, key.lastIndexOf('|'));
            domain = domain.startsWith(".") ? domain.substring(1) : domain;
            if (host.equals(domain) || host.endsWith("." + domain)) {
                cookies.put(key.substring(key.lastIndexOf('|') + 1), (String) entry.getValue());
            }
        }
        return cookies;
    }

    public void setInterceptUrlRegExps(ReadableArray regExps) {
        synchronized (m_interceptUrlRegExps) {
            m_interceptUrlRegExps.clear();
            for (int i = 0; i < regExps.size(); i++) {
                m_interceptUrlRegExps.add(Pattern.compile(regExps.getString(i)));
            }
        }
    }

    public boolean isInterceptUrl(String url) {
        synchronized (m_interceptUrlRegExps) {
            for (Pattern pattern : m_interceptUrlRegExps) {
                if (pattern.matcher(url).find()) {
                    return true;
                }
            }
        }
        return false;
    }
}
