package com.calledor.cps.wxapi;

/**
 * WeChat Pay hands its response back through this activity, as WXEntryActivity does for the rest.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
