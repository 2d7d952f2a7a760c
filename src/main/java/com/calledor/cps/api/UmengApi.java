/*
 * Passes page views and named events from the bridge to Umeng analytics through MobclickAgent and
 * answers each call with code 0, or with code 1 when the parameter is empty.
 */
package com.calledor.cps.api;

import com.facebook.react.bridge.ReactContext;
import com.umeng.analytics.MobclickAgent;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.tracking.logger.Logger;

public class UmengApi {

  	/**
  	 * Page that was last started. It is ended before the next one starts, so page starts and ends
  	 * come in pairs.
  	 */
  	private String lastPage;
    private ReactContext m_context;

    public UmengApi(ReactContext reactContext) {
        this.m_context = reactContext;
    }

    @ApiJsInterface
    public void trackPageView(ApiContext context){
        String url = context.getStringParameter("url");
        if (url.equals("")){
            context.setReturn(1, "缺少url参数");
            Logger.Companion.e("UmengApi_trackPageView "+"缺少url参数");
            return;
        }
        if(lastPage != null && !lastPage.isEmpty()){
            // The first call has no previous page, so only onPageStart runs.
            MobclickAgent.onPageEnd(lastPage);
        }
        MobclickAgent.onPageStart(url);
        lastPage = url;
        context.setReturn(0,"","");
    }

    @ApiJsInterface
    public void trackPageEvent(ApiContext context){

        String event = context.getStringParameter("event");
        if (event.equals("")){
            context.setReturn(1, "缺少event参数");
            Logger.Companion.e("UmengApi_trackPageEvent "+"缺少event参数");
            return;
        }
        // Only the event name is sent, with no attributes.
        MobclickAgent.onEvent(m_context,event);
        context.setReturn(0,"","");
    }
}
