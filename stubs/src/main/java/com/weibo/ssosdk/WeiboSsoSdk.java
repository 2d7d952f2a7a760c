// Stand-in for the Weibo SDK's visitor sign-in (com.weibo.ssosdk.WeiboSsoSdk): the served class loads the Android-only native library libsharewind and signs in at Weibo's server. Here the sign-in fails as the served one reports a failure: the listener gets a VisitorLoginInfo without aid.
package com.weibo.ssosdk;

public class WeiboSsoSdk {
    private static WeiboSsoSdk sInstance;

    public static synchronized boolean initConfig(WeiboSsoSdkConfig config) {
        return config != null;
    }

    public static synchronized WeiboSsoSdk getInstance() {
        if (sInstance == null) {
            sInstance = new WeiboSsoSdk();
        }
        return sInstance;
    }

    public void visitorLogin(VisitorLoginListener listener) {
        listener.handler(new VisitorLoginInfo());
    }

    public static final class VisitorLoginInfo {
        public String getAid() {
            return "";
        }
    }
}
