/*
 * Checks under Robolectric that PrivateInfoHandler gives out the Android ID and the
 * running-process list only after SplashActivity's confirm button is clicked, and keeps only the
 * cached ID once the app goes to the background. It also checks that NotificationUtil.sendMessage
 * emits a "nativeMessage" event to JS. The first test moves through not agreed, then agreed, then
 * background, in that order. The handler's cache is static state, so the test clears it before it
 * starts.
 */
package com.calledor.cps.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.calledor.cps.R;
import com.calledor.cps.SplashActivity;
import com.calledor.cps.rn.util.NotificationUtil;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/** The privacy guard (PrivateInfoHandler) and NotificationUtil's "nativeMessage". */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGuardTest {

    @Test
    public void privateInfoOnlyWhileInForegroundAndAgreed() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // The shadow ActivityManager reports a single process named after the app's package, so
        // processes.get(0) below has a known expected name.
        shadowOf(am).setProcesses(Collections.singletonList(process));
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "first-id");
        // Clears any cached Android ID so the first read below goes to the resolver and depends
        // only on the splash state.
        PrivateInfoHandler.resetCache();

        // in the foreground, before the privacy policy is agreed
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The app is in the foreground but nothing is agreed yet, so the guard returns null
        // instead of "first-id" and an empty list instead of the process set above.
        assertNull(PrivateInfoHandler.getString(resolver, Settings.Secure.ANDROID_ID));
        assertTrue(PrivateInfoHandler.getRunningAppProcesses(am).isEmpty());

        // Clicking confirm counts as agreeing to the privacy policy, and from here the real values
        // come through.
        splash.get().findViewById(R.id.confirm).performClick();
        assertEquals("first-id", PrivateInfoHandler.getString(resolver, Settings.Secure.ANDROID_ID));
        List<ActivityManager.RunningAppProcessInfo> processes = PrivateInfoHandler.getRunningAppProcesses(am);
        assertEquals(app.getPackageName(), processes.get(0).processName);
        // the android id is cached
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "second-id");
        // The resolver now holds "second-id", but the handler still returns the first value it
        // read, so the ID is read once per cache.
        assertEquals("first-id", PrivateInfoHandler.getString(resolver, Settings.Secure.ANDROID_ID));

        // in the background: the cached value, or the empty one
        splash.pause().stop();
        // After pause and stop the cached ID is still returned, but the process list is withheld
        // again.
        assertEquals("first-id", PrivateInfoHandler.getString(resolver, Settings.Secure.ANDROID_ID));
        assertTrue(PrivateInfoHandler.getRunningAppProcesses(am).isEmpty());
        PrivateInfoHandler.resetCache();
        // Once the cache is cleared in the background the guard has nothing it may return, so the
        // ID comes back as null.
        assertNull(PrivateInfoHandler.getString(resolver, Settings.Secure.ANDROID_ID));
    }

    @Test
    public void nativeMessageIsEmittedToJs() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("type", "pushClick");
        NotificationUtil.sendMessage(context, map);
        // The recorded JS call is module name, method, event name and then the same map object
        // that was passed in.
        assertArrayEquals(new Object[] {"RCTDeviceEventEmitter", "emit", "nativeMessage", map}, context.getJSCalls().get(0));
    }
}
