/*
 * Gets a device risk token from the DXRisk SDK on a new thread and answers the JS call with it.
 * Success returns code 0 with the token; failure returns 10001 with the exception message and
 * empty data.
 */
package com.calledor.cps.api;

import com.dx.mobile.risk.DXRisk;
import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.tracking.logger.Logger;

import java.util.HashMap;

/**
 * Fetches a device token for JS. Each background thread answers the context of the call that started it.
 */
public class DeviceApi {
  private ReactContext m_context;
  /**
   * Only the latest call's context is kept here, because dxFingerprint overwrites it each time.
   * getToken must read it synchronously, before its thread starts.
   */
  private ApiContext m_DeviceContext;

  public DeviceApi(ReactContext context) {
    super();
    m_context = context;
  }

  @ApiJsInterface
  public void dxFingerprint(ApiContext context) {
    this.m_DeviceContext = context;
    getToken();
  }


  private void getToken() {
    final ApiContext deviceContext = m_DeviceContext;
    Runnable tokenRunnable = () -> {
      try {
        // Every option value goes in as a string, including the 2000 delay. The URL comes from
        // Constant.FINGER_URL.
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_URL", Constant.FINGER_URL);
        params.put("KEY_BACKUP", "VALUE_ENABLE_BACKUP");
        params.put("KEY_DELAY_MS_TIME", "2000");
        String token = DXRisk.getToken(Constant.FINGER_APP_ID, params);

        deviceContext.setReturn(0, "", token);
      } catch (Exception e) {
        deviceContext.setReturn(10001, e.getMessage(), "");
        Logger.Companion.e("device_getToken 异常：" + e.getMessage());
      }
    };

    Thread tokenThread = new Thread(tokenRunnable);
    tokenThread.start();
  }
}
