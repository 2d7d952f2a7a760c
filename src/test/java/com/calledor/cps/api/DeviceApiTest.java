/*
 * Checks "/device/dxFingerprint" against DXRisk: the answer's data equals the token getToken gives
 * for the finger app id and these parameters. A failure answers code 10001 with its message and
 * empty data, and two overlapping calls both answer code 0.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;

import com.calledor.cps.lib_common.Constant;
import com.dx.mobile.risk.DXRisk;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
    @Test
    public void dxFingerprintAnswersTheTokenOrTheFailure() throws Exception {
        JsApi.startHome();
        Map<String, String> params = new HashMap<>();
        params.put("KEY_URL", Constant.FINGER_URL);
        params.put("KEY_BACKUP", "VALUE_ENABLE_BACKUP");
        params.put("KEY_DELAY_MS_TIME", "2000");
        ReadableMap answer = call("/device/dxFingerprint");
        assertAnswer(0, "", answer);
        assertEquals(DXRisk.getToken(Constant.FINGER_APP_ID, params), answer.getString("data"));

        // After this, the next token request fails, and its exception message becomes the answer's
        // msg.
        DXRisk.setNextFailure(new IllegalStateException("no network"));
        answer = call("/device/dxFingerprint");
        assertAnswer(10001, "no network", answer);
        assertEquals("", answer.getString("data"));

        List<ReadableMap> first, second;
        // post returns before the answer arrives, so both answers are read only after the lock is
        // released.
        synchronized (DXRisk.class) { // both calls are made before either token request can finish
            first = JsApi.post("/device/dxFingerprint");
            second = JsApi.post("/device/dxFingerprint");
        }
        assertAnswer(0, "", JsApi.answer(first));
        assertAnswer(0, "", JsApi.answer(second));
    }
}
