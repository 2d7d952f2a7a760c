// Stand-in for the JVerification SDK (one-tap sign-in service): initialised by init, every network supported, answers pre-login and login as failed unless a test sets the outcome with JVerificationInterface.setNextResult.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
