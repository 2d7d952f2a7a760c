/*
 * Checks "/cpsFastLogin" against JVerificationInterface after HomeActivity is opened. state
 * answers 1 at the emulated SDK level and 0 when SDK_INT is 26. preLogin and login pass the SDK's
 * failure codes through but turn its success codes, 7000 and 6000, into 0. login also builds a
 * portrait auth page, whose privacy links are made from the stored IDC host and whose images must
 * name drawables.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Build;

import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.Store;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;

@RunWith(RobolectricTestRunner.class)
public class FastLoginApiTest {
    @Before
    public void start() {
        JsApi.startHome();
    }

    @Test
    public void stateIsSupportedButAlwaysZeroOnApi26() throws Exception {
        assertEquals(1, call("/cpsFastLogin/state").getInt("data"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and final; ReflectionHelpers overwrites it, and the finally restores
        // it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            assertEquals(0, call("/cpsFastLogin/state").getInt("data"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void preLoginMaps7000ToZeroAndPassesOtherCodes() throws Exception {
        ReadableMap failed = call("/cpsFastLogin/preLogin");
        assertEquals(JVerificationInterface.PRE_LOGIN_FAILED, failed.getInt("code"));
        JVerificationInterface.setNextResult(7000, "ok");
        assertAnswer(0, "ok", call("/cpsFastLogin/preLogin"));
    }

    @Test
    public void loginShowsItsAuthPageAndMaps6000ToTheToken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Store.set(app, Constant.STORE_IDC_CPS, "idc.example");
        ReadableMap failed = call("/cpsFastLogin/login", "autoFinish", 0);
        assertEquals(JVerificationInterface.LOGIN_FAILED, failed.getInt("code"));
        assertEquals("", failed.getString("data"));

        // The auth page setup is read from a static field of JVerificationInterface, and its
        // settings map is read from that config.
        JVerifyUIConfig ui = ReflectionHelpers.getStaticField(JVerificationInterface.class, "portraitConfig");
        Map<String, Object> settings = ReflectionHelpers.getField(ui, "settings");
        List<?> links = (List<?>) settings.get("privacyBeans");
        assertEquals("https://idc.example/index/agreement", ReflectionHelpers.getField(links.get(0), "url"));
        assertEquals("https://idc.example/index/policy", ReflectionHelpers.getField(links.get(1), "url"));
        for (String image : new String[]{"logBtnImgPath", "checkedImgPath", "uncheckedImgPath"}) {
            // getIdentifier returns 0 when there is no drawable of that name, so a nonzero value
            // shows each image setting names one in the package.
            assertNotEquals(image, 0, app.getResources().getIdentifier((String) settings.get(image), "drawable", app.getPackageName()));
        }

        // On a 6000 result, its message comes back as the answer's data, the login token.
        JVerificationInterface.setNextResult(6000, "token-1");
        ReadableMap answer = call("/cpsFastLogin/login");
        assertAnswer(0, "", answer);
        assertEquals("token-1", answer.getString("data"));
        assertAnswer(0, "", call("/cpsFastLogin/close"));
    }
}
