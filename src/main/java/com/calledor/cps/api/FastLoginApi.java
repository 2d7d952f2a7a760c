/*
 * Bridges four one-click login calls from JS (state, preLogin, login, close) to a JpushFastLogin
 * instance created in the constructor. Each call stores its ApiContext in its own field before
 * invoking the SDK. The listener answers whatever context that field holds and then nulls it. If
 * the same call repeats before the first finishes, the field holds the newer context. The first
 * callback to arrive answers that context, and the second finds null and is dropped.
 */
package com.calledor.cps.api;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.fastlogin.IFastLogin;
import com.calledor.cps.fastlogin.JpushFastLogin;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.FinishListener;

public class FastLoginApi {
  /**
   * Prefix for every log message below, joined with the method name.
   */
  private static String TAG = "FastLoginApi";

  private IFastLogin fastLogin = null;

  private ReactContext m_context;

  /**
   * One pending context per operation, so a state call and a login call can be in flight together
   * without answering each other.
   */
  private ApiContext m_stateContext;
  private ApiContext m_lastPreLoginContext;
  private ApiContext m_lastLoginContext;
  private ApiContext m_lastCloseContext;

  public FastLoginApi(ReactContext context) {
    m_context = context;

    fastLogin = new JpushFastLogin();
  }

  @ApiJsInterface
  public void state(final ApiContext context) {
    m_stateContext = context;
    fastLogin.state(m_context, new FinishListener<Integer>() {
      @Override
      public void onFinish(int code, String msg, Integer result) {
        if (m_stateContext != null) {
          m_stateContext.setReturn(code, msg, result);
          if (code != 0) {
            Logger.Companion.e(TAG + "_state 执行异常： code:" + code + " msg:" + msg);
          }
          m_stateContext = null;
        }
      }
    });
  }

  @ApiJsInterface
  public void preLogin(final ApiContext context) {
    m_lastPreLoginContext = context;
    fastLogin.preLogin(m_context, new FinishListener<String>() {
      @Override
      public void onFinish(int code, String msg, String result) {
        if (m_lastPreLoginContext != null) {
          m_lastPreLoginContext.setReturn(code, msg, result);
          if (code != 0) {
            Logger.Companion.e(TAG + "_preLogin 执行异常： code:" + code + " msg:" + msg);
          }
          m_lastPreLoginContext = null;
        }
      }
    });
  }

  @ApiJsInterface
  public void login(final ApiContext context) {
    m_lastLoginContext = context;
    Dynamic autoFinishDynamic = context.getParameter("autoFinish");

    // autoFinish is true when the parameter is absent, null or nonzero. Example: autoFinish 0
    // gives false, while an omitted value or 1 gives true.
    boolean autoFinish = ((autoFinishDynamic == null) || autoFinishDynamic.isNull() || (autoFinishDynamic.asInt() != 0));
    fastLogin.login(m_context, autoFinish, new FinishListener<String>() {
      @Override
      public void onFinish(int code, String msg, String result) {
        // The SDK's code, message and string result go back to JS as they are. Nonzero codes are
        // logged before the field is cleared.
        if (m_lastLoginContext != null) {
          m_lastLoginContext.setReturn(code, msg, result);
          if (code != 0) {
            Logger.Companion.e(TAG + "_login 执行异常： code:" + code + " msg:" + msg);
          }
          m_lastLoginContext = null;
        }
      }
    });
  }

  @ApiJsInterface
  public void close(final ApiContext context) {
    m_lastCloseContext = context;
    fastLogin.close(m_context, new FinishListener<String>() {
      @Override
      public void onFinish(int code, String msg, String result) {
        if (m_lastCloseContext != null) {
          m_lastCloseContext.setReturn(code, msg, result);
          if (code != 0) {
            Logger.Companion.e(TAG + "_close 执行异常： code:" + code + " msg:" + msg);
          }
          m_lastCloseContext = null;
        }
      }
    });
  }
}
