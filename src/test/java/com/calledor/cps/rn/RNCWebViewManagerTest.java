/*
 * Builds an RNCWebView through the RNCWebViewManager supplied by the app's React instance manager,
 * then checks what the view sends to JS. It covers page messages through the JavaScript interface,
 * titles from the chrome client, goBack with no history, and URLs caught by the app's intercept
 * rules. createView starts the React context, finds the manager among the view managers and
 * creates a view with id 7. Events are recorded as receiveEvent calls carrying view tag, event
 * name and payload. lastEvent reads them back, and postFromPage plays the page's side.
 */
package com.calledor.cps.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.calledor.cps.MainApplication;
import com.calledor.cps.webview.RNCWebView;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

/** An RNCWebView that RN's view manager (from the app's host) creates: what its page and its navigation send to RN JS. */
@RunWith(RobolectricTestRunner.class)
public class RNCWebViewManagerTest {
    private ReactApplicationContext context;
    private RNCWebViewManager manager;
    private RNCWebView view;

    @Before
    public void createView() {
        ReactInstanceManager instance = MainApplication.getApplication().getReactNativeHost().getReactInstanceManager();
        // The context is requested here and read on the next line, so the lookup below needs it to
        // exist by then.
        instance.createReactContextInBackground();
        context = (ReactApplicationContext) instance.getCurrentReactContext();
        // If no view manager is an RNCWebViewManager, manager stays null and createViewInstance
        // below throws NullPointerException.
        for (ViewManager m : instance.getOrCreateViewManagers(context)) {
            if (m instanceof RNCWebViewManager) manager = (RNCWebViewManager) m;
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = manager.createViewInstance(new ThemedReactContext(context, activity));
        // The id 7 becomes the view tag that every event carries in its first field.
        view.setId(7);
    }

    /** The last event sent to RN JS: {viewTag, name, map}. */
    private Object[] lastEvent() {
        List<Object[]> calls = context.getJSCalls();
        // Only the newest call is checked, and it must be a receiveEvent. Its indexes 2 to 4 are
        // the view tag, event name and payload.
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("receiveEvent", call[1]);
        return new Object[] {call[2], call[3], call[4]};
    }

    public static void postFromPage(RNCWebView view, String json) throws Exception {
        // The interface object is looked up by its registered name and its postMessage is called
        // through reflection. setAccessible lets the call go through even if that class is not
        // public.
        Object jsInterface = shadowOf(view).getJavascriptInterface(RNCWebView.JAVASCRIPT_INTERFACE);
        Method postMessage = jsInterface.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(jsInterface, json);
        // Idling runs work posted to the main thread, so the event is recorded before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSourceAndSendsMessagesTitlesAndBackToEndToRnJs() throws Exception {
        JavaOnlyMap source = new JavaOnlyMap();
        source.putString("uri", "http://127.0.0.1/page");
        manager.setSource(view, source);
        assertEquals("http://127.0.0.1/page", shadowOf(view).getLastLoadedUrl());

        // A page message to "/app/close" reaches JS as topMessage with its nested data intact, so
        // n[1] stays 2.5.
        postFromPage(view, "{\"url\":\"/app/close\",\"key\":\"k1\",\"data\":{\"n\":[1,2.5]}}");
        Object[] event = lastEvent();
        assertEquals(7, event[0]);
        assertEquals("topMessage", event[1]);
        ReadableMap message = (ReadableMap) event[2];
        assertEquals("/app/close", message.getString("url"));
        assertEquals(2.5, message.getMap("data").getArray("n").getDouble(1), 0);

        // "/meta/list" in RN's view asks RN JS, which adds its own paths and answers the page through "injectJavaScript".
        postFromPage(view, "{\"url\":\"/meta/list\",\"key\":\"k2\",\"data\":{}}");
        message = (ReadableMap) lastEvent()[2];
        assertEquals("k2", message.getString("key"));
        assertTrue(message.getArray("data").toArrayList().contains("/meta/has"));
        // Nothing has been evaluated in the page yet, so the answer checked below can only come
        // from the injectJavaScript command.
        assertEquals(null, shadowOf(view).getLastEvaluatedJavascript());
        String answer = "window['KachabaoJsBridge']['__invokeCallback']('k2', {code: 0, msg: '', data: ['/meta/has']}, false)";
        JavaOnlyArray args = new JavaOnlyArray();
        args.pushString(answer);
        manager.receiveCommand(view, "injectJavaScript", args);
        assertEquals(answer, shadowOf(view).getLastEvaluatedJavascript());

        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Title");
        event = lastEvent();
        assertEquals("topReceivedTitle", event[1]);
        assertEquals("Title", ((ReadableMap) event[2]).getString("title"));

        // With no history, goBack sends topBackToEnd instead of navigating. Once canGoBack is
        // true, the WebView's own goBack runs exactly once.
        manager.receiveCommand(view, "goBack", null);
        assertEquals("topBackToEnd", lastEvent()[1]);
        shadowOf(view).setCanGoBack(true);
        manager.receiveCommand(view, "goBack", null);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void interceptedUrlGoesToRnJsInsteadOfLoading() {
        JavaOnlyArray rules = new JavaOnlyArray();
        rules.pushString("^https?://[^/]+/goods/\\d+");
        MainApplication.getApplication().setInterceptUrlRegExps(rules);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A URL matching no rule returns false and the WebView loads it itself. A match returns
        // true and adds exactly one JS call, a topMessage carrying the URL.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/list"));
        int sent = context.getJSCalls().size();
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/goods/12"));
        assertEquals(sent + 1, context.getJSCalls().size());
        Object[] event = lastEvent();
        assertEquals("topMessage", event[1]);
        assertEquals("http://127.0.0.1/goods/12", ((ReadableMap) event[2]).getString("url"));
    }
}
