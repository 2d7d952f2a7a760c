// Stand-in for the JVerification SDK (one-tap sign-in service): initialised by init, every network supported, answers pre-login and login as failed unless a test sets the outcome with JVerificationInterface.setNextResult.
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface PreLoginListener {
    void onResult(int code, String content, JSONObject extras);
}
