/*
 * Lets JavaScript check whether notifications are allowed for the app and open the system setting
 * that changes it.
 */
package com.calledor.cps.api;

import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.util.NotifyUtil;

/**
 * 通知栏权限处理类
 */
public class NotifyApi {

    private ReactContext m_context;

    public NotifyApi(ReactContext context) {
        m_context = context;
    }

    @ApiJsInterface
    public void state(ApiContext context) {
        // The state goes back as 1 for enabled and 0 for disabled, always with code 0.
        int state = NotifyUtil.checkStatus(m_context) ? 1 : 0;
        context.setReturn(0, "", state);
    }

    @ApiJsInterface
    public void openSetting(ApiContext context) {
        NotifyUtil.openSetting(m_context.getCurrentActivity());
        context.setReturn(0, "");
    }
}
