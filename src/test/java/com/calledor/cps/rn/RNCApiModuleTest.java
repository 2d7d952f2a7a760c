/*
 * Drives RNCApiModule as the app's React Native host creates it once HomeActivity is set up. It
 * checks API dispatch, cookies, storage, constants, soft-input mode, lifecycle and URL
 * interception. startHome detaches any preloaded root view, launches HomeActivity and then takes
 * the module from the host's current React context. post() goes through postMessage and its
 * callback, and call() goes through a promise. Both idle the main looper before reading the
 * result, so answers the module posts to the main thread have arrived.
 */
package com.calledor.cps.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.MainApplication;
import com.calledor.cps.XApplication;
import com.calledor.cps.lib_common.Constant;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** JS → "ApiModule" as MainApplication's React host creates it for HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class RNCApiModuleTest {
    private HomeActivity home;
    private RNCApiModule module;

    @Before
    public void startHome() {
        RNRootViewPreLoader.detachView(HomeActivity.MAIN_COMPONENT_NAME); // no root view from an earlier test's app
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The context is read only after HomeActivity's setup, which is when the test expects the
        // host to have one.
        module = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule(RNCApiModule.class);
    }

    /**
     * answer is a one-slot array so the lambda can store the callback's arguments. If the callback
     * never runs, answer[0] stays null and the cast line throws NullPointerException.
     */
    private ReadableMap post(String type, JavaOnlyMap data) {
        Object[][] answer = new Object[1][];
        module.postMessage(type, data, args -> answer[0] = args);
        shadowOf(Looper.getMainLooper()).idle();
        return (ReadableMap) answer[0][0];
    }

    /**
     * Pairs up alternating keys and values, so map("api", "/weixin/share") gives {api:
     * "/weixin/share"}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static JavaOnlyMap map(String... keyValues) {
        JavaOnlyMap m = new JavaOnlyMap();
        for (int i = 0; i < keyValues.length; i += 2) m.putString(keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Records what a promise is settled with: {"resolve", value} or {"reject", code, message}. */
    private static class TestPromise implements Promise {
        /**
         * Only the latest settlement is kept, and the field stays null if the promise is never
         * settled.
         */
        Object[] result;
        public void resolve(Object value) { result = new Object[]{"resolve", value}; }
        public void reject(String code, String message) { result = new Object[]{"reject", code, message}; }
    }

    /**
     * Index 0 of the returned array is "resolve" or "reject", and index 1 is the resolved value or
     * the reject code.
     */
    private Object[] call(java.util.function.Consumer<Promise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        shadowOf(Looper.getMainLooper()).idle();
        return promise.result;
    }

    @Test
    public void metaHasAndListAnswerTheRegisteredApis() {
        assertEquals("ApiModule", module.getName());
        // A successful answer has code 0 and carries its result under "data".
        ReadableMap has = post("/meta/has", map("api", "/weixin/share"));
        assertEquals(0, has.getInt("code"));
        assertTrue(has.getBoolean("data"));
        assertFalse(post("/meta/has", map("api", "/weixin/nothing")).getBoolean("data"));

        // Paths are checked only for presence, so other APIs may be registered too, but
        // "/umeng/trackPageView" must not be among them.
        ReadableArray list = post("/meta/list", new JavaOnlyMap()).getArray("data");
        java.util.List<Object> paths = ((JavaOnlyArray) list).toArrayList();
        for (String path : new String[]{"/ui/dialog/showNewShareDialog", "/weixin/share", "/alipay/pay",
                "/file/downloadFile", "/weibo/share", "/jpush/setAlias", "/image/preview", "/video/storage",
                "/visit/userRegister", "/cpsFastLogin/login", "/notify/state", "/faceVerify/faceService",
                "/device/dxFingerprint", "/permission/getPermission", "/meta/has", "/meta/list"}) {
            assertTrue(path, paths.contains(path));
        }
        assertFalse(paths.contains("/umeng/trackPageView"));
    }

    @Test
    public void missingApiAndMissingArgumentAnswerCode1() {
        // Both failures use code 1 but different msg texts: one for an unknown path, one for
        // "/meta/has" without its "api" argument.
        ReadableMap unknown = post("/nothing/here", new JavaOnlyMap());
        assertEquals(1, unknown.getInt("code"));
        assertEquals("没有找到指定的api", unknown.getString("msg"));
        ReadableMap noApi = post("/meta/has", new JavaOnlyMap());
        assertEquals(1, noApi.getInt("code"));
        assertEquals("缺少API参数", noApi.getString("msg"));
    }

    @Test
    public void setCookieKeepsLoginCookiesForTheHostAndItsSubdomains() {
        JavaOnlyMap info = map("name", "sess", "value", "S1", "expires", "Wed, 21 Oct 2037 07:28:00 GMT",
                "path", "/", "domain", ".example.com");
        // setCookie resolves with an empty string on success.
        assertEquals("", call(p -> module.setCookie("https://www.example.com/", info, p))[1]);
        JavaOnlyMap other = map("name", "theme", "value", "dark", "expires", "Wed, 21 Oct 2037 07:28:00 GMT",
                "path", "/", "domain", ".example.com");
        call(p -> module.setCookie("https://www.example.com/", other, p));

        String cookie = (String) call(p -> module.getCookie("https://www.example.com/", p))[1];
        assertTrue(cookie, cookie.contains("sess=S1") && cookie.contains("theme=dark"));
        // For the subdomain m.example.com only sess comes back, not theme, so only some cookie
        // names count as login cookies. A host on another domain gets an empty map.
        Map<String, Object> login = ((JavaOnlyMap) call(p -> module.getLoginCookie("https://m.example.com/a", p))[1]).toHashMap();
        assertEquals(Map.of("sess", "S1"), login);
        assertTrue(((JavaOnlyMap) call(p -> module.getLoginCookie("https://example.org/", p))[1]).toHashMap().isEmpty());
    }

    @Test
    public void setCookiesFromResponseSplitsOnCommasOutsideExpires() {
        // The header joins three cookies with ", ", but each expires date also contains a comma,
        // so splitting must skip commas inside expires. The third cookie expired in 1970 and must
        // not be kept.
        String header = "a=1; expires=Wed, 21 Oct 2037 07:28:00 GMT; path=/, tk=T2; path=/; domain=example.com, "
                + "cps_tk=deleted; expires=Thu, 01 Jan 1970 00:00:01 GMT; domain=example.com";
        assertEquals("resolve", call(p -> module.setCookiesFromResponse("https://example.com/", header, p))[0]);

        String cookie = (String) call(p -> module.getCookie("https://example.com/", p))[1];
        assertTrue(cookie, cookie.contains("a=1") && cookie.contains("tk=T2"));
        // Attributes such as the expiry date must not appear in the cookie string, and the expired
        // cps_tk must be gone.
        assertFalse(cookie, cookie.contains("21 Oct") || cookie.contains("cps_tk"));
        assertEquals(Map.of("tk", "T2"), ((JavaOnlyMap) call(p -> module.getLoginCookie("https://example.com/", p))[1]).toHashMap());
    }

    @Test
    public void getLoginCookieOfABadUrlRejects() {
        // A string that does not parse as a URL makes the promise reject with code "10001".
        Object[] result = call(p -> module.getLoginCookie("not a url", p));
        assertEquals("reject", result[0]);
        assertEquals("10001", result[1]);
    }

    @Test
    public void storageKeepsAValuePerKey() {
        // Writing the same key again replaces its value, and a key never written resolves with
        // null.
        call(p -> module.setStorage("user", "{\"id\":7}", p));
        assertEquals("{\"id\":7}", call(p -> module.getStorage("user", p))[1]);
        call(p -> module.setStorage("user", "x", p));
        assertEquals("x", call(p -> module.getStorage("user", p))[1]);
        assertNull(call(p -> module.getStorage("other", p))[1]);
    }

    @Test
    public void constantsGiveEnvVersionAndUserAgent() {
        Map<String, Object> constants = module.getConstants();
        // The test expects ENV "release" and VERSION "1.0.0". The user agent must contain
        // Constant.XYS_UA followed by that version and " MUCID/".
        assertEquals("release", constants.get("ENV"));
        assertEquals("1.0.0", constants.get("VERSION"));
        String ua = (String) constants.get("USER_AGENT");
        assertTrue(ua, ua.contains(" Mobile AppClient " + Constant.XYS_UA + "/1.0.0 MUCID/"));
    }

    @Test
    public void setSoftInputModeChangesTheCurrentActivity() {
        int adjust = WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        // 16 and 32 are the platform's SOFT_INPUT_ADJUST_RESIZE and SOFT_INPUT_ADJUST_PAN values.
        // Masking with SOFT_INPUT_MASK_ADJUST ignores the state bits of the mode.
        call(p -> module.setSoftInputMode(16, p));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, home.getWindow().getAttributes().softInputMode & adjust);
        assertEquals("resolve", call(p -> module.setSoftInputMode(32, p))[0]);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, home.getWindow().getAttributes().softInputMode & adjust);
    }

    @Test
    public void destroyingTheScreenTellsTheInstanceManager() {
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        // A second HomeActivity is built and destroyed, after which the shared instance manager
        // must be back at BEFORE_CREATE.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        assertEquals(LifecycleState.BEFORE_CREATE, manager.getLifecycleState());
    }

    @Test
    public void setInterceptUrlRuleSetsTheAppsRules() {
        JavaOnlyArray rules = new JavaOnlyArray();
        rules.pushString("^https://pay\\.example\\.com/");
        rules.pushString("/app/close$");
        // Each rule is a regular expression, and a URL matching either rule is intercepted.
        // "/app/close$" catches the m.example.com close URL by its ending, while ".../index"
        // matches neither rule.
        call(p -> module.setInterceptUrlRule(rules, p));
        assertTrue(XApplication.getInstance().isInterceptUrl("https://pay.example.com/order?id=1"));
        assertTrue(XApplication.getInstance().isInterceptUrl("https://m.example.com/app/close"));
        assertFalse(XApplication.getInstance().isInterceptUrl("https://m.example.com/index"));
    }
}
