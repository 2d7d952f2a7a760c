// Stand-in for the JVerification SDK (one-tap sign-in service): initialised by init, every network supported, answers pre-login and login as failed unless a test sets the outcome with JVerificationInterface.setNextResult.
package cn.jiguang.verifysdk.api;

import android.content.Context;

import org.json.JSONObject;

public final class JVerificationInterface {
    /** Default pre-login failure code (7000 would be success). */
    public static final int PRE_LOGIN_FAILED = 7001;
    /** Default login failure code (6000 would be success). */
    public static final int LOGIN_FAILED = 6001;

    private static boolean initialised;
    private static Integer nextCode;
    private static String nextContent;
    private static JVerifyUIConfig portraitConfig, landscapeConfig;

    private JVerificationInterface() {}

    /**
     * Test-only, and the only way to change an outcome: the next preLogin or loginAuth call (whichever
     * comes first, once) answers with this code and content, e.g. 7000 for pre-login success or
     * 6000 with the login token as content.
     */
    public static synchronized void setNextResult(int code, String content) {
        nextCode = code;
        nextContent = content;
    }

    private static synchronized Object[] takeResult(int defaultCode, String defaultContent) {
        Object[] r = nextCode == null ? new Object[]{defaultCode, defaultContent} : new Object[]{nextCode, nextContent};
        nextCode = null;
        nextContent = null;
        return r;
    }

    /** Starts the service for this process. */
    public static synchronized void init(Context context) {
        initialised = true;
    }

    /** True once init has run in this process. */
    public static synchronized boolean isInitSuccess() {
        return initialised;
    }

    /** The stand-in treats every network as supported. */
    public static boolean checkVerifyEnable(Context context) {
        return true;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        Object[] r = takeResult(PRE_LOGIN_FAILED, "pre-login failed (stand-in: no operator service)");
        listener.onResult((Integer) r[0], (String) r[1], new JSONObject());
    }

    public static synchronized void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    /** Shows no operator page; answers through the listener at once. */
    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener, AuthPageEventListener eventListener) {
        Object[] r = takeResult(LOGIN_FAILED, "login failed (stand-in: no operator service)");
        listener.onResult((Integer) r[0], (String) r[1], "", new JSONObject());
    }

    /** No page is ever shown, so there is nothing to close. */
    public static void dismissLoginAuthActivity() {
    }
}
