/*
 * Exposes native helpers to JavaScript: a generic message bridge, cookie reads and writes, a
 * key-value file cache, URL interception rules and the keyboard soft input mode. Each promise
 * method wraps its work in a try block and rejects with code 10001 and the exception's localized
 * message. Storage calls go to Store's file cache, cookie calls go to CookieUtil and XApplication,
 * and postMessage goes to a ReactApiJsBridge created once per module.
 */
package com.calledor.cps.rn;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.calledor.cps.XApplication;
import com.calledor.cps.bridge.ReactApiJsBridge;
import com.calledor.cps.lib_common.utils.Store;
import com.calledor.cps.lib_common.utils.SystemInfo;
import com.calledor.cps.lib_common.utils.UserAgent;
import com.calledor.cps.util.CookieUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RNCApiModule extends ReactContextBaseJavaModule {

    private static final String USER_AGENT_KEY = "USER_AGENT";
    private static final String VERSION_KEY = "VERSION";
    private static final String ENVIRONMENT_KEY = "ENV";
    private ReactApplicationContext mContext;
    private ReactApiJsBridge mBridge;

    public RNCApiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mBridge = new ReactApiJsBridge(mContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // React Native reads these once and exposes them to JavaScript as ENV, VERSION and
        // USER_AGENT. ENV is fixed to release here.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(ENVIRONMENT_KEY, "release");
        constants.put(VERSION_KEY, SystemInfo.getVersion(mContext));
        constants.put(USER_AGENT_KEY, UserAgent.INSTANCE.getAppClientUserAgent(mContext));
        return constants;
    }

    @ReactMethod
    public void postMessage(String type, ReadableMap data, Callback callback) {
        // Passes type, data and callback unchanged to ReactApiJsBridge.onJsExec. This module adds
        // no handling of its own.
        mBridge.onJsExec(type, data, callback);
    }

    @ReactMethod
    public void getCookie(String url, Promise promise) {
        try {
            String cookie = CookieUtil.get(mContext, url);
            promise.resolve(cookie);
        } catch (Exception exception) {
            promise.reject("10001", "线程错误：" + exception.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void getLoginCookie(String url, Promise promise) {
        try {
            // Only the host feeds the login cookie lookup, so scheme, port and path have no
            // effect. A malformed url throws, and the promise is rejected.
            URL u = new URL(url);
            String domain = u.getHost();
            Map<String, String> cookies = XApplication.getInstance().getLoginCookie(domain);
            WritableMap ret = Arguments.createMap();
            Iterator<String> iterator = cookies.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = cookies.get(key);
                ret.putString(key, value);
            }
            promise.resolve(ret);
        } catch (Exception exception) {
            promise.reject("10001", "线程错误：" + exception.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void setCookie(String url, ReadableMap info, Promise promise) {
        try {
            StringBuffer cookieBuffer = new StringBuffer();
            // Builds one cookie string from the map. For name sid, value 42, path / and domain d,
            // it yields sid=42;expires=E;path=/;domain=d; where E is the given expires text.
            cookieBuffer.append(info.getString("name") + "=" + info.getString("value") + ";");
            cookieBuffer.append("expires=" + info.getString("expires") + ";");
            cookieBuffer.append("path=" + info.getString("path") + ";");
            cookieBuffer.append("domain=" + info.getString("domain") + ";");
            CookieUtil.set(mContext,url,cookieBuffer.toString());
            promise.resolve("");
        } catch (Exception e) {
            Log.e("tester",e.getLocalizedMessage());
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void setCookiesFromResponse(String url, String newCookieString, Promise promise) {
        // Splits a combined header at each comma followed by whitespace. The exception is a comma
        // that comes within 100 non-comma characters after a lowercase expires=, because cookie
        // dates contain a comma. For a=1; expires=Wed, D GMT, b=2 the comma after Wed is kept,
        // giving a=1; expires=Wed, D GMT and b=2.
        List<String> newCookies = new ArrayList(Arrays.asList(newCookieString.split("(?<!expires=[^,]{1,100}),\\s+")));
        try {
            CookieUtil.set(mContext,url,newCookies);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void setStorage(String key, String data, Promise promise) {
        try {
            // Store.setStorage reports no write failure, so the promise resolves whenever it
            // returns. An empty or null key writes nothing.
            Store.setStorage(mContext,key, data);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void getStorage(String key, Promise promise) {
        try {
            // Resolves null, not an error, when the key is empty, nothing is stored or the file
            // cannot be read.
            String data = Store.getStorage(mContext,key);
            promise.resolve(data);
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void setInterceptUrlRule(ReadableArray regExps,Promise promise) {
        try {
            XApplication.getInstance().setInterceptUrlRegExps(regExps);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void setSoftInputMode(final int mode,Promise promise) {
        // Window flags must be changed on the UI thread, so the work is posted there and the
        // promise resolves from inside the runnable.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = mContext.getCurrentActivity();
                if(activity!=null) {
                    // Only ADJUST_RESIZE and ADJUST_PAN are applied. Any other mode, or having no
                    // current activity, leaves the window unchanged, and the promise still
                    // resolves.
                    if(mode==WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }else if(mode==WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
                promise.resolve(null);
            }
        });
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches the module through NativeModules by this name, not by the class name.
        return "ApiModule";
    }
}
