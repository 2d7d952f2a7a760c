/*
 * Checks that "/visit/userRegister", called from JS once HomeActivity runs, answers code 0, an
 * empty message and an empty string, not null, as data.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitApiTest {
    @Test
    public void userRegisterAnswersSuccess() throws Exception {
        JsApi.startHome();
        ReadableMap answer = call("/visit/userRegister");
        assertAnswer(0, "", answer);
        assertEquals("", answer.getString("data"));
    }
}
