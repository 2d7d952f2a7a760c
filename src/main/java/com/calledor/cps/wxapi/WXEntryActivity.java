package com.calledor.cps.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.calledor.cps.api.WeixinApi;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat hands its responses back by starting this activity of the app's wxapi package: the
 * intent goes to WeixinApi's IWXAPI, whose responses go to WeixinApi.onResp; then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinApi.initWxSdk(this);
        WeixinApi.getWxSdk().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeixinApi.onResp(resp);
    }
}
