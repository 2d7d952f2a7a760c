/*
 * Declares the one-tap login steps (support check, pre-login, login, close), each reporting its
 * outcome asynchronously through a FinishListener rather than a return value.
 */
package com.calledor.cps.fastlogin;

import android.content.Context;

import com.calledor.cps.util.FinishListener;

public interface IFastLogin {

    /**
     * 判断环境  0 不支持  1 支持
     */
    void state(Context mContext, FinishListener<Integer> finishListener);

    void preLogin(Context mContext, FinishListener<String> finishListener);

    void login(Context mContext, boolean isAutoHidden, FinishListener<String> finishListener);

    void close(Context mContext, FinishListener<String> finishListener);
}
