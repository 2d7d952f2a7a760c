/*
 * Checks the "/jpush" routes of the native API module against JPushInterface's static state: the
 * push switch, the registration id, and the alias and tags. Each test starts HomeActivity, which
 * registers the device, and the @After method clears that static registered flag so the next start
 * registers again. The alias and tag test also reads XysJPushHelper's static sequence counter to
 * see how many requests each route made.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.calledor.cps.jpush.XysJPushHelper;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class JpushApiTest {
    /**
     * The application context that JPushInterface.isPushStopped is asked about.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // Starting HomeActivity is what registers the device, so every route here runs against a
        // registered device.
        JsApi.startHome();
    }

    @Test
    public void pushIsSwitchedOffAndOnAndReported() throws Exception {
        // Disabling is checked both in JPushInterface and through the module's own isPushEnabled
        // answer.
        assertAnswer(0, "", call("/jpush/disablePush"));
        assertTrue(JPushInterface.isPushStopped(app));
        assertFalse(call("/jpush/isPushEnabled").getBoolean("data"));
        assertAnswer(0, "", call("/jpush/enablePush"));
        assertTrue(call("/jpush/isPushEnabled").getBoolean("data"));
    }

    /** The next test's start has to register the device again. */
    @After
    public void unregister() {
        // The test with the registration id also calls this in its body to drop the registration
        // mid-test.
        ReflectionHelpers.setStaticField(JPushInterface.class, "registered", false);
    }

    @Test
    public void registrationIdFromTheStartOnAndAfterResume() throws Exception {
        ReadableMap answer = call("/jpush/getRegistrationId");
        assertAnswer(0, "", answer);
        // A registration id is 19 lowercase hexadecimal characters.
        assertTrue(answer.getString("data").matches("[0-9a-f]{19}"));
        // With the registered flag cleared, asking for the id answers code 1 instead of returning
        // an id.
        unregister();
        assertAnswer(1, "仍未注册到JPush的服务器", call("/jpush/getRegistrationId"));
        // Enabling push again registers again, and the device gets back the id it had at the
        // start.
        call("/jpush/enablePush");
        assertEquals(answer.getString("data"), call("/jpush/getRegistrationId").getString("data"));
    }

    @Test
    public void aliasAndTagsTakeNewSequencesAndNeedPushOn() throws Exception {
        call("/jpush/enablePush");
        // The sequence is static and shared across tests, so the test compares against a snapshot
        // rather than a fixed number.
        int sequence = XysJPushHelper.sequence;
        assertAnswer(0, "", call("/jpush/setAlias", "alias", "u1"));
        // The duplicate "a" collapses: JPushInterface ends up holding the set {a, b}.
        assertAnswer(0, "", call("/jpush/setTags", "tags", new String[]{"a", "b", "a"}));
        // Each accepted alias or tags call takes exactly one new sequence: two calls, plus two.
        assertEquals(sequence + 2, XysJPushHelper.sequence);
        assertEquals("u1", ReflectionHelpers.getStaticField(JPushInterface.class, "alias"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), ReflectionHelpers.getStaticField(JPushInterface.class, "tags"));

        for (String api : new String[]{"/jpush/setAlias", "/jpush/setTags"}) {
            call("/jpush/disablePush");
            // Each request passes both alias and tags, so the same arguments serve either route.
            assertAnswer(1, "请先开启推送服务", call(api, "alias", "u2", "tags", new String[]{"c"}));
            assertFalse(JPushInterface.isPushStopped(app));
        }
        // Refused calls take no sequence and leave the alias set earlier in place.
        assertEquals(sequence + 2, XysJPushHelper.sequence);
        assertEquals("u1", ReflectionHelpers.getStaticField(JPushInterface.class, "alias"));
    }
}
