/*
 * Hosts React Native and starts the app's libraries when the process starts. onCreate stores the
 * singleton returned by getApplication, then runs each library's init in a fixed order. It then
 * registers lifecycle callbacks that tell NavigationApi when activities are created or destroyed
 * and count started activities. isAppInBackground reads that count. The React host turns developer
 * support off and registers the app's two packages.
 */
package com.calledor.cps;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jpush.android.api.JPushInterface;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.calledor.cps.api.NavigationApi;
import com.calledor.cps.lib_common.HttpCommon;
import com.calledor.cps.lib_net.core.HttpHelper;
import com.calledor.cps.rn.RNCApiPackage;
import com.calledor.cps.rn.RNCWebViewPackage;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.Config;
import com.calledor.cps.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's application: starts the parts that have an init and hosts React Native.
 */
public class MainApplication extends XApplication implements ReactApplication {
    /**
     * Set in onCreate, so getApplication returns null if it is called before the application has
     * been created.
     */
    private static MainApplication ms_application;
    /**
     * Goes up on each start and down on each stop. For example, A starts (1), B starts (2), A
     * stops (1): the app counts as being in the foreground until B also stops (0).
     */
    private int m_startedActivities = 0;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, there is no dev menu or packager connection, and the JS
            // comes from the bundle packaged in the app.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Registers RNCApiModule and the RNCWebView view manager, so JS can reach them by
            // name.
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new RNCApiPackage());
            packages.add(new RNCWebViewPackage());
            return packages;
        }
    };

    public static MainApplication getApplication() {
        return ms_application;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * True while none of the app's activities is started.
     */
    public boolean isAppInBackground() {
        return m_startedActivities == 0;
    }

    @Override
    public void onCreate() {
        // XApplication.onCreate sets its own static instance, which RNCWebView reads through
        // XApplication.getInstance, so this call must come before anything that builds a web view.
        super.onCreate();
        ms_application = this;
        Config.init(this);
        DensityUtil.init(this);
        HttpHelper.Companion.init(this, HttpCommon.INSTANCE.getBaseUrl(this));
        Logger.init(this);
        JPushInterface.init(this);
        JVerificationInterface.init(this);
        NavigationApi.init(this);
        // Called for every activity in the process, including SplashActivity and WebActivity, not
        // only the React Native one.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                NavigationApi.onActivityCreate(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                m_startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                m_startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                NavigationApi.onActivityDestroy(activity);
            }
        });
    }
}
