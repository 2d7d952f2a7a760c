/*
 * Builds a JavaScript-enabled WebView with the app's web user agent. The page's postMessage text
 * is turned into a WritableMap. WebViewJsBridge gets the first chance to handle it, and anything
 * the bridge leaves is sent to RN JS as a message event. Navigation to a url that matches
 * XApplication's intercept patterns is cancelled, and the url is sent to RN JS. Page titles are
 * reported the same way. Every event goes out through emit, which only succeeds when the view's
 * context is a ReactContext.
 */
package com.calledor.cps.webview;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.calledor.cps.XApplication;
import com.calledor.cps.bridge.WebViewJsBridge;
import com.calledor.cps.events.TopBackToEndEvent;
import com.calledor.cps.events.TopMessageEvent;
import com.calledor.cps.events.TopReceivedTitleEvent;
import com.calledor.cps.lib_common.utils.UserAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's web view, in RN's views (RNCWebViewManager) and in WebActivity. Its page posts bridge
 * messages {url, key, data} as JSON text to window.ReactNativeWebView.postMessage: a registered
 * path goes to the WebViewJsBridge, anything else to RN JS. Only RN's views (made with a
 * ReactContext) have an RN JS side to send events to.
 */
public class RNCWebView extends WebView {
    /**
     * Pages call this name on window, so renaming it breaks every page that posts messages.
     */
    public static final String JAVASCRIPT_INTERFACE = "ReactNativeWebView";
    private final WebViewJsBridge m_jsBridge;

    public RNCWebView(Context context, ReactContext reactContext) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // The app's token is appended, so the default WebView user agent stays in front of it.
        settings.setUserAgentString(settings.getUserAgentString() + UserAgent.INSTANCE.getWebUserAgent(context));
        // The bridge is created before the interface is added, so it is ready when the first
        // message arrives.
        m_jsBridge = new WebViewJsBridge(reactContext, this);
        // WebView calls @JavascriptInterface methods on a background thread, so onMessage and the
        // bridge run off the UI thread.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                onMessage(message);
            }
        }, JAVASCRIPT_INTERFACE);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the url itself. For an intercepted url in
                // WebActivity, emit fails and the navigation is simply dropped.
                if (!XApplication.getInstance().isInterceptUrl(url)) {
                    return false;
                }
                WritableMap message = Arguments.createMap();
                message.putString("url", url);
                emit(new TopMessageEvent(getId(), message));
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title is sent as {title}.
                WritableMap event = Arguments.createMap();
                event.putString("title", title);
                emit(new TopReceivedTitleEvent(getId(), event));
            }
        });
    }

    private void onMessage(String text) {
        WritableMap message;
        // Text that is not a JSON object is sent as {data: text}. For example, "hello" and "[1]"
        // both make new JSONObject throw.
        try {
            message = toWritableMap(new JSONObject(text));
        } catch (JSONException e) {
            message = Arguments.createMap();
            message.putString("data", text);
        }
        // The bridge returns false for a message it does not handle, and only those messages reach
        // RN JS.
        if (!m_jsBridge.onJsExec(message)) {
            emit(new TopMessageEvent(getId(), message));
        }
    }

    /**
     * Hands a message to RN JS; throws IllegalStateException when the view has no RN JS side
     * (WebActivity's), so that WebViewJsBridge answers the page itself.
     */
    public void dispatchMessage(WritableMap message) {
        // emit returns false for a view without a ReactContext, which is how the exception
        // described above arises.
        if (!emit(new TopMessageEvent(getId(), message))) {
            throw new IllegalStateException("RNCWebView is not one of RN's views");
        }
    }

    public void evaluateJavascriptWithFallback(String script) {
        // evaluateJavascript exists only from KitKat on. Older versions run the script as a
        // "javascript:" url instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Steps back through the page's history; without an earlier page RN JS is told instead.
     */
    @Override
    public void goBack() {
        // WebActivity checks canGoBack before it calls this, so there it always goes back. An RN
        // "goBack" command with no history sends TopBackToEndEvent instead.
        if (canGoBack()) {
            super.goBack();
        } else {
            emit(new TopBackToEndEvent(getId(), Arguments.createMap()));
        }
    }

    /**
     * False when the view has no RN JS side to receive the event.
     */
    private boolean emit(Event event) {
        // Views made by the view manager have a ThemedReactContext as their context. WebActivity's
        // view has the activity, so it gets no events.
        if (!(getContext() instanceof ReactContext)) {
            return false;
        }
        // The event goes to the JS module RCTEventEmitter, addressed by the view's id.
        event.dispatch(((ReactContext) getContext()).getJSModule(RCTEventEmitter.class));
        return true;
    }

    private static WritableMap toWritableMap(JSONObject json) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Integer is checked before Number, so a whole number that fits in an int stays an
            // int. For example, 3 gives putInt(3), while 3000000000, which org.json reads as a
            // Long, and 1.5 both go through putDouble.
            if (value instanceof JSONObject) {
                map.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // JSONObject.NULL and any other value become null.
                map.putNull(key);
            }
        }
        return map;
    }

    private static WritableArray toWritableArray(JSONArray json) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            // Uses the same type order as toWritableMap, so whole numbers that fit in an int stay
            // ints and JSONObject.NULL becomes null.
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                array.pushNull();
            }
        }
        return array;
    }
}
