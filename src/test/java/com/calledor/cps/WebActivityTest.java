/*
 * Exercises WebActivity's bridge and back handling, and how NavigationApi.autoGo reaches a page.
 * Before each test, NavigationApi's activity list is emptied so activities from an earlier test do
 * not count, and the React context is started in the background. The first test posts bridge
 * messages as a page would and reads the JavaScript the view evaluated in reply. The autoGo tests
 * check whether the url starts HomeActivity from the application or goes to a HomeActivity that is
 * already live.
 */
package com.calledor.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.calledor.cps.api.NavigationApi;
import com.calledor.cps.lib_common.utils.UserAgent;
import com.calledor.cps.rn.RNCWebViewManagerTest;
import com.calledor.cps.rn.RNRootViewPreLoader;
import com.calledor.cps.webview.RNCWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web screen: its page's bridge calls, back through history, and how urls reach it (HomeActivity, NavigationApi). */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private final MainApplication app = MainApplication.getApplication();

    @Before
    public void noLiveActivities() {
        NavigationApi.activities().clear();
        RNRootViewPreLoader.detachView(HomeActivity.MAIN_COMPONENT_NAME); // no root view from an earlier test's app
        app.getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
    }

    /**
     * Both a freshly started and a live HomeActivity open a page this way, with the url in the
     * "url" extra.
     */
    private static void assertOpensPage(Intent started, String url) {
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
    }

    @Test
    public void pageCallsTheBridgeAndBackStepsThroughHistoryBeforeClosing() throws Exception {
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", "http://127.0.0.1/a");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The web view is the first child of the content frame; its shadow records loaded urls and
        // evaluated scripts.
        RNCWebView view = (RNCWebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/a", shadowOf(view).getLastLoadedUrl());
        // Only the end of the string is compared, so the check holds whatever comes before the
        // app's web agent.
        assertTrue(view.getSettings().getUserAgentString().endsWith(UserAgent.INSTANCE.getWebUserAgent(web)));

        // The reply calls the page's __invokeCallback with the request key k1; "/meta/list"
        // answers code 0 with the api paths, which include itself and "/visit/userRegister".
        RNCWebViewManagerTest.postFromPage(view, "{\"url\":\"/meta/list\",\"key\":\"k1\",\"data\":{}}");
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("window['KachabaoJsBridge']['__invokeCallback'](\"k1\",{\"code\":0"));
        assertTrue(script, script.contains("\"/visit/userRegister\"") && script.contains("\"/meta/list\""));

        RNCWebViewManagerTest.postFromPage(view, "{\"url\":\"/meta/has\",\"key\":\"k2\",\"data\":{\"api\":\"/no/such\"}}");
        script = shadowOf(view).getLastEvaluatedJavascript();
        // For an unknown api, "/meta/has" answers false; the code is written 0.0 in this reply, so
        // the match spells it that way.
        assertTrue(script, script.contains("(\"k2\",{\"code\":0.0,\"msg\":\"\",\"data\":false"));

        // While the view has history, back goes back one page; the activity finishes only once no
        // history is left.
        shadowOf(view).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void autoGoStartsHomeWithTheUrlWhenNoneLives() {
        // With no live activity, autoGo starts HomeActivity through the application, and
        // HomeActivity forwards the url to WebActivity once it is set up.
        NavigationApi.autoGo("http://127.0.0.1/b");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("http://127.0.0.1/b", home.getStringExtra("url"));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertOpensPage(shadowOf(activity).getNextStartedActivity(), "http://127.0.0.1/b");
    }

    @Test
    public void autoGoHandsTheUrlToTheLiveHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        NavigationApi.autoGo("http://127.0.0.1/c");
        assertOpensPage(shadowOf(controller.get()).getNextStartedActivity(), "http://127.0.0.1/c");
        // Null shows that the application started nothing, because the live HomeActivity took the
        // url.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Destroying the only HomeActivity brings the count to 0, so the next autoGo falls back to
        // starting from the application.
        controller.pause().stop().destroy();
        assertEquals(0, NavigationApi.getActivityCount());
        NavigationApi.autoGo("http://127.0.0.1/d");
        assertEquals("http://127.0.0.1/d", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }
}
