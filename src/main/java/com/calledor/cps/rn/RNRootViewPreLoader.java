/*
 * Keeps started ReactRootViews in a static map keyed by component name, so a screen can show an
 * already running React app instead of starting it when opened. preLoad builds and starts a view
 * against the application's instance manager and records the ReactContext once it is initialized.
 * getReactRootView hands a cached view to an activity by swapping the base of its
 * MutableContextWrapper. detachView swaps that base back to the application context and drops the
 * entry. All of this state is static and shared by every caller.
 */
package com.calledor.cps.rn;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.MainApplication;

import java.util.Map;
import java.util.WeakHashMap;

public class RNRootViewPreLoader {
  public final static String REDBOX_PERMISSION_MESSAGE =
      "Overlay permissions needs to be granted in order for react native apps to run in dev mode";
  public final static int REQUEST_OVERLAY_PERMISSION_CODE = 1111;

  /**
   * Created lazily by preLoad or setReactRootView; while it is null, getReactRootView returns
   * null. A name mapped to null counts as not cached.
   */
  public static Map<String, ReactRootView> CACHE;
  /**
   * Set by the listener when the instance manager finishes initializing a context, and cleared by
   * resetReactContext.
   */
  private static ReactContext reactContext;
  /** The listener preLoad registered last, removed before it registers the next one. */
  private static ReactInstanceManager.ReactInstanceEventListener contextListener;

  public static ReactContext getReactContext() {
    return reactContext;
  }

  /**
   * 预加载的实现类
   */
  public static void preLoad(Context context, Bundle initialProperties, String mainComponentName) {
    if (CACHE == null) {
      CACHE = new WeakHashMap<>();
    }
    // A non-null entry means the component is already running, so nothing is rebuilt and no new
    // listener is registered.
    ReactRootView rn_view = CACHE.get(mainComponentName);
    if (rn_view != null) {// 如果存在对应模块的缓存，则不再预加载
      return;
    }
    //新建一个reactRootView 将其存放到CACHE中去
    if (initialProperties == null) {
      initialProperties = new Bundle();
    }
    // When the caller passes a Bundle, launchTime is written into that same object.
    initialProperties.putLong("launchTime", System.currentTimeMillis());
    // The wrapper starts on the application context because no activity is available yet;
    // getReactRootView later rebases it onto the activity that shows the view.
    rn_view = new ReactRootView(new MutableContextWrapper(context.getApplicationContext()));
    // The application object must be a MainApplication, otherwise this cast throws
    // ClassCastException.
    ReactInstanceManager reactInstanceManager =
        ((MainApplication) (context.getApplicationContext()))
            .getReactNativeHost()
            .getReactInstanceManager();

    rn_view.startReactApplication(
        reactInstanceManager,
        mainComponentName,
        initialProperties);
    CACHE.put(mainComponentName, rn_view);

    /**
     * 也要拿到reactContext
     */
    if (contextListener != null) {
      // Removing the earlier listener first keeps at most one registered, so repeated preloads do
      // not pile up callbacks.
      reactInstanceManager.removeReactInstanceEventListener(contextListener);
    }
    contextListener = new ReactInstanceManager.ReactInstanceEventListener() {
      @Override
      public void onReactContextInitialized(ReactContext context) {
        //转存
        Log.e("koma", "onReactContextInitialized 1111");
        reactContext = context;
      }
    };
    reactInstanceManager.addReactInstanceEventListener(contextListener);

  }

  /**
   * 在这里获取此前预加载过的ReactRootView
   */
  public static ReactRootView getReactRootView(Activity activity, String mainComponentName) {
    if (CACHE == null) {
      return null;
    } else {
      ReactRootView preInflatedRootView = CACHE.get(mainComponentName);
      if (preInflatedRootView == null) {
        return null;
      } else {
        // A view whose context is not a MutableContextWrapper, such as one stored through
        // setReactRootView, is returned with its context unchanged.
        if (preInflatedRootView.getContext() instanceof MutableContextWrapper) {
          ((MutableContextWrapper) preInflatedRootView.getContext()).setBaseContext(activity);
        }
        return preInflatedRootView;
      }
    }
  }

  // 从任务缓存中看是否有相同组件名称的ReactRootView 和，如果有就移除掉所有跟它相关的视图了
  public static void detachView(String mainModuleName) {
    try {
      ReactRootView reactRootView = CACHE.get(mainModuleName);
      if (reactRootView == null) {
        return;
      } else {
        ViewGroup parent = (ViewGroup) reactRootView.getParent();
        if (parent != null) {
          parent.removeView(reactRootView);
        }
        if (reactRootView.getContext() instanceof MutableContextWrapper) {
          ((MutableContextWrapper) reactRootView.getContext()).setBaseContext(reactRootView.getContext().getApplicationContext());
        }
        if (CACHE != null) {
          // Mapping the name to null makes getReactRootView return null and lets preLoad build the
          // component again.
          CACHE.put(mainModuleName, null);
        }
      }
    } catch (Throwable e) {
      Log.e("RNRootViewPreLoader", e.getMessage());
    }
  }

  public static ReactRootView setReactRootView(String mainComponentName, ReactRootView rootView) {
    //将传入的reactRootView 存放到CACHE中去
    if (CACHE == null) {
      CACHE = new WeakHashMap<>();
    }
    CACHE.put(mainComponentName, rootView);
    return rootView;
  }

  /**
   * 需要在 createRootView 之前调用
   */
  public static void resetReactContext() {
    reactContext = null;
  }

  //app的入口活动销毁时可以调用此方法
  public static void clear() {
    if (CACHE == null) {
      return;
    }
    CACHE.clear();
  }
}
