/*
 * Takes calls from React Native by name, looks the name up in the table built by BaseJsBridge, and
 * runs the handler on the UI thread. Replies go back through a React Native Callback as the {code,
 * msg, data} map. It also registers "/meta/has" and "/meta/list" so that JavaScript can discover
 * which names exist.
 */
package com.calledor.cps.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.calledor.cps.tracking.logger.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * react-native的JsBridge的实现
 **/
public class ReactApiJsBridge extends BaseJsBridge {
    ReactApplicationContext m_reactContext;

    public ReactApiJsBridge(ReactApplicationContext context) {
        super(context);
        m_reactContext = context;
        // Registered after the base constructor, so these two names are listed along with every
        // other API.
        importJavascriptInterface("/meta", new Object() {
            @ApiJsInterface
            public void has(ApiContext bridge) {
                String api = bridge.getStringParameter("api");
                // An empty or missing "api" gives code 1. Otherwise data is true or false,
                // depending on whether the name is in the table.
                if(api.equals("")) {
                    bridge.setReturn(1, "缺少API参数");
                    Logger.Companion.w("JsBridge_ReactApiJsBridge 缺少API参数");
                    return;
                }
                if(m_interface.containsKey(api) == true) {
                    bridge.setReturn(0, "", true);
                    return;
                }
                bridge.setReturn(0, "", false);
            }

            @ApiJsInterface
            public void list(ApiContext bridge) {
                // Replies with every registered name, in the order the HashMap returns them.
                WritableArray apis = Arguments.createArray();
                Iterator iterator = m_interface.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    apis.pushString(key);
                }
                bridge.setReturn(0, "", apis);
            }
        });
    }

    /**
     * js通过桥执行接口：api是接口名，argv是参数，callback用于返回结果
     **/
    public boolean onJsExec(String api, ReadableMap argv, Callback callback){
        // Returns false only for a null name or an unexpected failure. An unknown name still
        // returns true after replying with code 1.
        try {
            if(api == null)
                return false;
            ReactNativeApiContext bridge = new ReactNativeApiContext(argv, callback);
            Map<String, InterfaceMethod> jsInterface = getInterface();
            if(jsInterface.containsKey(api) == false) {
                bridge.setReturn(1, "没有找到指定的api");
                Logger.Companion.w("JsBridge_onJsExec 没有找到指定的api");
                return true;
            }
            // The handler is only queued here, so true means the call was accepted, not that it
            // has finished.
            invokeBridge(jsInterface.get(api), bridge);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void invokeBridge(final InterfaceMethod methodInfo, final ApiContext bridge) {
        // Posts every handler to the UI thread, whichever thread the call came in on.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invokeInnerBridge(methodInfo, bridge);
            }
        });
    }

    public static class ReactNativeApiContext extends ApiContext {
        Callback m_callback;

        public ReactNativeApiContext(ReadableMap argv, Callback callback) throws Exception {
            super(argv);
            m_callback = callback;
        }

        /**
         * A reply with no callback is dropped. A React Native callback allows only a single
         * invocation, so a handler should reply once.
         */
        @Override
        protected void setReturn(WritableMap value) {
            if(m_callback != null)
                m_callback.invoke(value);
        }
    }

}
