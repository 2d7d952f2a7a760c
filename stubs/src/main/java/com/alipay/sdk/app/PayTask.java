// Stand-in for the Alipay SDK's PayTask (payment service): the served PayTask waits for the Alipay app or its own pay page, which need the network and an Alipay account; none is here. payV2 answers at once as not paid: the SDK's cancelled result, resultStatus 6001 "用户取消".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** The pay result as the SDK gives it: resultStatus, memo and result. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户取消");
        result.put("result", "");
        return result;
    }
}
