/*
 * Starts an Alipay payment for a JS call. pay checks the orderInfo parameter and then runs the SDK
 * payment on a new thread. That thread answers the call with the SDK's result map or with the
 * error.
 */
package com.calledor.cps.api;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.tracking.logger.Logger;

import java.util.Map;

public class AlipayApi {
  private ReactContext m_context;

  public AlipayApi(ReactContext context) {
    super();
    m_context = context;
  }


  @ApiJsInterface
  public void pay(final ApiContext context) {
    final String orderInfo = context.getStringParameter("orderInfo");
    if (orderInfo.equals("")) {
      context.setReturn(1, "缺少orderInfo参数");
      Logger.Companion.e("alipay_pay 缺少orderInfo参数");
      return;
    }
    // payV2 returns its result map directly, so it blocks until the payment ends. Running it here
    // keeps the caller's thread free, and the answer arrives later through context.
    Runnable payRunnable = () -> {
      try {
        // 构造PayTask 对象
        PayTask alipay = new PayTask(m_context.getCurrentActivity());
        // 调用支付接口，获取支付结果
        Map<String, String> result = alipay.payV2(orderInfo, true);
        WritableMap map = Arguments.createMap();
        for (String key : result.keySet()) {
          map.putString(key, result.get(key));
        }
        context.setReturn(0, "", map);
      } catch (Exception e) {
        // A failure answers with code 1 and puts the exception message in the returned data, not
        // in the message slot.
        context.setReturn(1, "", e.getMessage());
        Logger.Companion.e("alipay_pay 异常：" + e.getMessage());
      }
    };

    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }
}
