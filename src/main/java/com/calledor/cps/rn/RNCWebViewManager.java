package com.calledor.cps.rn;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calledor.cps.webview.RNCWebView;

/**
 * Creates the RNCWebView of RN's "RNCWebView" views: source {uri} is the page it shows, and the
 * command "goBack" steps back through the page's history; "injectJavaScript" runs its first
 * argument, a script, in the page.
 */
public class RNCWebViewManager extends SimpleViewManager<RNCWebView> {
    private RNCWebViewPackage mPackage;

    public RNCWebViewManager(ReactApplicationContext context) {
    }

    public void setPackage(RNCWebViewPackage aPackage) {
        mPackage = aPackage;
    }

    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    protected RNCWebView createViewInstance(ThemedReactContext reactContext) {
        return new RNCWebView(reactContext, reactContext);
    }

    @ReactProp(name = "source")
    public void setSource(RNCWebView view, @Nullable ReadableMap source) {
        if (source != null && source.hasKey("uri")) {
            view.loadUrl(source.getString("uri"));
        }
    }

    @Override
    public void receiveCommand(RNCWebView root, String commandId, @Nullable ReadableArray args) {
        if ("goBack".equals(commandId)) {
            root.goBack();
        } else if ("injectJavaScript".equals(commandId)) {
            root.evaluateJavascriptWithFallback(args.getString(0));
        }
    }
}
