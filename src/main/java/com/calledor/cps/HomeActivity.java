/*
 * Hosts the React Native screen for the component "main", built through RNActivityDelegate. When
 * it is launched with a "url" extra, it also opens that page in a WebActivity on top of itself.
 * Each permission result goes first to the base activity and then to EasyPermissions.
 * EasyPermissions calls back onPermissionsGranted or onPermissionsDenied on this activity, and
 * those calls, like the raw result, are passed on to every listener added through
 * addOnPermissionsListener.
 */
package com.calledor.cps;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.calledor.cps.rn.RNActivityDelegate;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The React Native screen. Its root view comes from RNRootViewPreLoader through RNDelegate, and
 * each permission result goes to EasyPermissions and to every added listener. Pages open in
 * WebActivity.
 */
public class HomeActivity extends ReactActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * SplashActivity preloads its root view under this same name, so the two must stay equal for
     * the preloaded view to be the one this activity renders.
     */
    public static final String MAIN_COMPONENT_NAME = "main";
    /**
     * Each dispatch loop walks a copy of this list, so a listener that adds another listener
     * during its callback cannot cause a ConcurrentModificationException.
     */
    private final List<EasyPermissions.PermissionCallbacks> m_permissionsListeners = new ArrayList<>();

    @Override
    protected String getMainComponentName() {
        return MAIN_COMPONENT_NAME;
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new RNActivityDelegate(this, getMainComponentName());
    }

    /**
     * Started with the extra "url" (NavigationApi.autoGo), it opens that page too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, and then only the React Native screen is shown.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            openUrl(url);
        }
    }

    public void openUrl(String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void addOnPermissionsListener(EasyPermissions.PermissionCallbacks listener) {
        m_permissionsListeners.add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The order matters: EasyPermissions reads the result and calls this activity's
        // onPermissionsGranted and onPermissionsDenied. As a result, each listener sees the raw
        // result and then the granted or denied split for the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        for (EasyPermissions.PermissionCallbacks listener : new ArrayList<>(m_permissionsListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        for (EasyPermissions.PermissionCallbacks listener : new ArrayList<>(m_permissionsListeners)) {
            listener.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        for (EasyPermissions.PermissionCallbacks listener : new ArrayList<>(m_permissionsListeners)) {
            listener.onPermissionsDenied(requestCode, perms);
        }
    }
}
