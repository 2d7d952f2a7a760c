/*
 * Serves calls from a web page whose messages carry "url", "key" and "data". The url selects a
 * handler from the shared table, and the key pairs the reply with its request. The reply map is
 * converted to JSON text with fastjson and returned by running a script in the web view that calls
 * the page's global bridge callback with the key, the JSON and an async flag. The /meta handlers
 * here pass their result to the web view as a message, and answer directly only when that fails.
 */
package com.calledor.cps.bridge;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tencent.bugly.crashreport.CrashReport;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.webview.RNCWebView;

import java.util.Iterator;
import java.util.Map;

public class WebViewJsBridge extends BaseJsBridge {
    RNCWebView m_webView;

    public WebViewJsBridge(ReactContext context, RNCWebView webView) {
        super(context);
        m_webView = webView;
        importJavascriptInterface("/meta", new Object() {
            @ApiJsInterface
            public void has(ApiContext bridge) {
                String api = bridge.getStringParameter("api");
                if(api.equals("")) {
                    bridge.setReturn(1, "缺少API参数");
                    Logger.Companion.w("WebViewJsBridge_WebViewJsBridge 缺少API参数");
                    return;
                }
                // A name found in the local table is answered at once with true.
                if(m_interface.containsKey(api) == true) {
                    bridge.setReturn(0, "", true);
                    return;
                }
                // For a name not in the table, this builds a "/meta/has" message with the same key
                // and api and passes it to m_webView.dispatchMessage instead of replying. A direct
                // false is sent only if building or sending the message throws.
                try {
                    WritableMap message = Arguments.createMap();
                    WritableMap argv = Arguments.createMap();
                    // The cast succeeds only for contexts created by onJsExec; any other context
                    // fails here and falls through to the direct reply.
                    ConfirmBridgeContext confirmBridgeContext = (ConfirmBridgeContext) bridge;

                    message.putString("url", "/meta/has");
                    message.putString("key", confirmBridgeContext.m_key);
                    argv.putString("api", api);
                    message.putMap("data", argv);

                    m_webView.dispatchMessage(message);
                } catch (Exception e) {
                    bridge.setReturn(0, "", false);
                }
            }

            @ApiJsInterface
            public void list(ApiContext bridge) {
                WritableArray apis = Arguments.createArray();
                Iterator iterator = m_interface.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    apis.pushString(key);
                }
                // The local name list is always sent as a "/meta/list" message; it is returned
                // directly only if that step throws.
                try {
                    WritableMap message = Arguments.createMap();
                    WritableMap argv = Arguments.createMap();
                    ConfirmBridgeContext confirmBridgeContext = (ConfirmBridgeContext) bridge;

                    message.putString("url", "/meta/list");
                    message.putString("key", confirmBridgeContext.m_key);
                    message.putArray("data", apis);

                    m_webView.dispatchMessage(message);
                } catch (Exception e) {
                    bridge.setReturn(0, "", apis);
                }
            }
        });
    }

    public boolean onJsExec(ReadableMap message) {
        try {
            String uri = message.getString("url");
            String key = message.getString("key");
            ReadableMap argv = message.getMap("data");
            Map<String, InterfaceMethod> jsInterface = getInterface();
            // The url must be registered and the key non-empty. Anything else returns false so the
            // caller can handle the message elsewhere, and a null key throws here, which also ends
            // as false.
            if(uri != null && jsInterface.containsKey(uri) == true && (key.isEmpty() == false)) {
                // The context is built before the argument check so that even the error reply
                // carries the key.
                ConfirmBridgeContext bridge = new ConfirmBridgeContext(key, argv, m_webView);
                if(argv == null) {
                    bridge.setReturn(1, "参数不是合法的json对象");
                    Logger.Companion.w("WebViewJsBridge_onJsExec 参数不是合法的json对象");
                    return true;
                }
                invokeBridge(jsInterface.get(uri), bridge);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void invokeBridge(final InterfaceMethod methodInfo, final ApiContext bridge) {
        // Posts the handler to the UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invokeInnerBridge(methodInfo, bridge);
            }
        });
    }

    public static class ConfirmBridgeContext extends ApiContext {
        RNCWebView m_webview;
        String m_key;

        public ConfirmBridgeContext(String key, ReadableMap argv, RNCWebView webview) {
            super(argv);
            m_webview = webview;
            m_key = key;
        }

        @Override
        public void setReturn(WritableMap value) {
            try {
                // The key is put into the reply map itself as well as passed separately to the
                // page callback.
                value.putString("key", m_key);
                String jsonText = JSON.toJSONString(value.toHashMap());
                setReturn(jsonText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setReturn(final String response) {
            try {
                // The script checks that the global object and its function exist, so a page
                // without the bridge gets no script error. The key is JSON-quoted, while the
                // response is inserted as a raw JSON literal, and async calls pass 1 while sync
                // calls pass 0.
                final String script =
                        "typeof window['KachabaoJsBridge'] " +
                            "!== 'undefined' &&  " +
                        "typeof window['KachabaoJsBridge']['__invokeCallback'] " +
                            "=== 'function' &&  " +
                        "window['KachabaoJsBridge']['__invokeCallback'](" + JSON.toJSONString(m_key) + ","
                                + response + ","
                                + (m_isAsyncInterface ? 1 : 0) +");";
                // WebView methods must be called on the UI thread, and a reply can come from any
                // thread.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_webview.evaluateJavascriptWithFallback(script);
                    }
                });
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    }
}
