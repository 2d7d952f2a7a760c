/*
 * Runs a React Native screen inside a ReactActivity through an RNDelegate and forwards lifecycle,
 * back, key, activity-result and permission events to it. onCreate must run first, because it
 * builds the RNDelegate that every other override uses. Permission results go to PmManager first
 * and are then parked as a callback that the next onResume runs. The React Native listener
 * therefore hears the result only after the host has resumed.
 */
package com.calledor.cps.rn;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.meldara.support.permission.PmManager;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.PermissionListener;

public class RNActivityDelegate extends ReactActivityDelegate {
    /**
     * Assigned in onCreate and null before that, so getReactInstanceManager and the lifecycle
     * forwards depend on onCreate having run.
     */
    private RNDelegate mReactDelegate;
    private final @Nullable
    String mMainComponentName;

    /**
     * RN 请求权限时传入的监听
     */
    @Nullable
    private PermissionListener mPermissionListener;

    /**
     * 用来接RN的权限回调
     */
    @Nullable
    private Callback mPermissionsCallback;

    public RNActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
        super(activity, mainComponentName);
        mMainComponentName = mainComponentName;
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mReactDelegate.getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String mainComponentName = getMainComponentName();
        mReactDelegate =
                new RNDelegate(getPlainActivity(), getReactNativeHost(), mainComponentName, getLaunchOptions()) {
                    // Routes root view creation back to this delegate, so a subclass override of
                    // createRootView still applies.
                    @Override
                    protected ReactRootView createRootView() {
                        return RNActivityDelegate.this.createRootView();
                    }
                };
        // Checks the name given to the constructor. When no name was given, no app is loaded and
        // no content view is set.
        if (mMainComponentName != null) {
            loadApp(mainComponentName);
        }
    }

    @Override
    protected void loadApp(String appKey) {
        mReactDelegate.loadApp(appKey);
        getPlainActivity().setContentView(mReactDelegate.getReactRootView());
    }

    @Override
    protected void onPause() {
        mReactDelegate.onHostPause();
    }

    @Override
    protected void onResume() {
        mReactDelegate.onHostResume();

        // The callback is invoked and then cleared, so a stored permission result reaches the
        // listener once, even though onResume fires many times.
        if (mPermissionsCallback != null) {
            mPermissionsCallback.invoke();
            mPermissionsCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        mReactDelegate.onHostDestroy();
        RNRootViewPreLoader.detachView(mMainComponentName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mReactDelegate.onActivityResult(requestCode, resultCode, data, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mReactDelegate.shouldShowDevMenuOrReload(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return mReactDelegate.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        mPermissionListener = listener;
        getPlainActivity().requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 交给 PmManager 处理
        PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);

        // The listener is not called here but deferred to onResume. It is dropped only when it
        // returns true, so a listener that returns false is asked again on later results.
        mPermissionsCallback = args -> {
            if (mPermissionListener != null &&
                    mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                mPermissionListener = null;
            }
        };
    }
}
