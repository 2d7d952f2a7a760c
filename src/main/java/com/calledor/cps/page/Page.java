/*
 * Declares the callbacks a page receives for back presses, new intents, activity results,
 * permission outcomes and tab activation.
 */
package com.calledor.cps.page;

import android.content.Intent;

import java.util.List;

public interface Page {
    void onBackPressed();
    void onNewIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onPermissionsGranted(int requestCode, List<String> perms);
    void onPermissionsDenied(int requestCode, List<String> perms);
    void activeTab(int tabId);
}
