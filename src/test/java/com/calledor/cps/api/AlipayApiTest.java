/*
 * Calls "/alipay/pay" as JavaScript does: the answer has code 0, and its data holds the pay
 * result's three entries; without orderInfo the answer is code 1, with a message naming that
 * parameter.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "/alipay" through the ApiModule, on the PayTask stand-in, which answers as not paid. */
@RunWith(RobolectricTestRunner.class)
public class AlipayApiTest {
    @Test
    public void payAnswersEveryEntryOfThePayResultOrTheMissingOrder() throws Exception {
        JsApi.startHome();
        ReadableMap answer = call("/alipay/pay", "orderInfo", "app_id=2021&biz_content=%7B%7D&sign=s");
        assertAnswer(0, "", answer);
        ReadableMap result = answer.getMap("data");
        // Joining the entries with | checks all three in one assert; result is empty here.
        assertEquals("6001|用户取消|", result.getString("resultStatus") + "|" + result.getString("memo") + "|" + result.getString("result"));
        assertAnswer(1, "缺少orderInfo参数", call("/alipay/pay"));
    }
}
