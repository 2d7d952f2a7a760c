/*
 * Drives "/permission" calls from the JS side into HomeActivity and answers the system permission
 * request through JsApi. It checks which Android permissions each numeric code asks for, the hint
 * dialog over each request, and the answer returned to JS. hasPermission answers at once from the
 * granted state. getPermission asks one group at a time and answers once, after the last group or
 * on a denial. A denial also leaves an attention dialog whose settings button opens the app's
 * details page.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.answerPermissions;
import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static com.calledor.cps.api.JsApi.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.calledor.cps.HomeActivity;
import com.facebook.react.bridge.ReadableMap;
import com.meldara.support.permission.R;
import com.meldara.support.permission.common.PermissionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionApiTest {
    private HomeActivity home;

    @Before
    public void start() {
        home = JsApi.startHome();
    }

    /** Each result reaches PmManager twice: through RNActivityDelegate and the bridge's listener. */
    private void bridgeListens() {
        // The list is private, so it is read by reflection, right after the request that registers
        // the listener.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(home, "m_permissionsListeners")).size());
    }

    /** Android refuses, without asking, a permission that the manifest doesn't declare. */
    private void assertLastRequestDeclared() throws Exception {
        String[] declared = home.getPackageManager().getPackageInfo(home.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // getLastRequestedPermission holds only the most recent request, so this check covers just
        // the group asked last.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(declared).containsAll(Arrays.asList(asked)));
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void hasPermissionAnswersWhetherEveryCodeIsGranted() throws Exception {
        // The two permissions granted below cover both codes: with neither granted the answer is
        // code 1, with both it is code 0.
        String[] codes = {"101", "104"};
        assertAnswer(1, "存在没有同意的权限", call("/permission/hasPermission", "permission", codes));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertAnswer(0, "所需权限均已同意", call("/permission/hasPermission", "permission", codes));
    }

    @Test
    public void getPermissionAsksEachGroupWithItsHintAndAnswersTheGrant() throws Exception {
        List<ReadableMap> answers = post("/permission/getPermission", "permission", new String[]{"101", "103"});
        bridgeListens();
        // Only CAMERA is asked at first; the second code's group waits until the first is
        // answered, so the groups are never combined into one request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // The main looper's clock is advanced 300 ms so a delayed hint dialog has shown before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(PermissionData.CAMERA.getTitle(), title(hint));

        // Granting the first group closes its hint and asks for RECORD_AUDIO with its own hint,
        // without answering JS yet.
        answerPermissions(home, true);
        assertFalse(hint.isShowing());
        assertTrue(answers.isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertLastRequestDeclared();
        assertEquals(PermissionData.AUDIO.getTitle(), title(ShadowDialog.getLatestDialog()));

        answerPermissions(home, true);
        // Exactly one answer arrives, and only after the last group is granted.
        assertEquals(1, answers.size());
        assertAnswer(0, "所需权限均已同意", answers.get(0));
    }

    @Test
    public void aDenialAnswersOnceAndOffersTheAppSettings() throws Exception {
        List<ReadableMap> answers = post("/permission/getPermission", "permission", new String[]{"102"});
        bridgeListens();
        assertLastRequestDeclared();
        // One denied group is enough to answer code 1, once, while the attention dialog stays
        // open.
        answerPermissions(home, false);
        assertEquals(1, answers.size());
        assertAnswer(1, "存在没有同意的权限", answers.get(0));

        Dialog attention = ShadowDialog.getLatestDialog();
        assertEquals("授权提醒", title(attention));
        attention.findViewById(R.id.tv_setting).performClick();
        assertFalse(attention.isShowing());
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // ACTION_APPLICATION_DETAILS_SETTINGS picks the app from a package: URI built from this
        // app's package name.
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
    }
}
