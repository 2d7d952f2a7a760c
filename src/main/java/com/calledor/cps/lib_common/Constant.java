package com.calledor.cps.lib_common;

/**
 * The app's shared constants. Request codes are distinct, as the api classes compare them with ==.
 */
public class Constant {
    // Error codes and texts answered to JS
    public static final int ERROR_NETWORK_CODE = 10002;
    public static final int ERROR_USER_CANCEL_CODE = 10003;
    public static final String ERROR_USER_CANCEL_MSG = "用户取消";

    // Request codes for activity results and permission requests
    public static final int INTENT_REQUEST_IMAGE = 2001;
    public static final int INTENT_REQUEST_IMAGE_CAMERA = 2002;
    public static final int INTENT_REQUEST_VIDEO_CAMERA = 2003;
    public static final int INTENT_REQUEST_CAMERA_PORTRAIT = 2004;
    public static final int INTENT_REQUEST_IMAGE_PERMISSION = 2005;
    public static final int INTENT_REQUEST_STORAGE_PERMISSION = 2006;
    public static final int INTENT_REQUEST_VIDEO_STORAGE_PERMISSION = 2007;
    public static final int INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION = 2008;
    public static final int INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_EXCEL = 2009;
    public static final int INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION_SHOOT = 2010;
    public static final int INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO = 2011;

    // Share channels of the share panels
    public static final String SHARE_WEIXIN_FRIEND = "weixin_friend";
    public static final String SHARE_WEIXIN_TIMELINE = "weixin_timeline";
    public static final String SHARE_WEIBO = "weibo";
    public static final String SHARE_SMS = "sms";

    // Store and SharedPreferences keys
    public static final String STORE_HOME_PAGE_SETTING_CACHE = "home_page_setting_cache";
    public static final String STORE_IDC_CPS = "idc_cps";
    public static final String UUID_SP_KEY = "uuid";

    // Third-party SDK ids
    public static final String SDK_WEIXIN_APPID = "wx0000000000000000";
    public static final String SDK_WEIBO_APPID = "0000000000";
    public static final String FINGER_APP_ID = "cps_finger_app";
    public static final String FINGER_URL = "https://finger.calledor.com/udid/c1";

    // The app's token in its user agents
    public static final String XYS_UA = "CalledorCps";
}
