/*
 * Checks the "/notify" bridge calls against Robolectric's NotificationManager shadow. The state
 * call answers 1 or 0 as the shadow's enabled flag is flipped. openSetting answers code 0 with an
 * empty message and starts the app-notification settings screen for this package.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.calledor.cps.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyApiTest {
    @Test
    public void stateFollowsTheSystemSettingWhichOpenSettingOpens() throws Exception {
        HomeActivity home = JsApi.startHome();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The answer changes between the two calls without restarting HomeActivity, so the state
        // is read when each call is made.
        shadowOf(manager).setNotificationsEnabled(true);
        assertEquals(1, call("/notify/state").getInt("data"));
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(0, call("/notify/state").getInt("data"));

        assertAnswer(0, "", call("/notify/openSetting"));
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(home.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
