package com.calledor.cps.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.MainApplication;
import com.calledor.cps.rn.RNCApiModule;
import com.calledor.cps.rn.RNRootViewPreLoader;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls the "ApiModule" native module as RN JS does and reads its answers. */
final class JsApi {
    private JsApi() {}

    /** HomeActivity started as the app starts it, so the React context has it as current activity. */
    static HomeActivity startHome() {
        RNRootViewPreLoader.detachView(HomeActivity.MAIN_COMPONENT_NAME); // no root view from an earlier test's app
        // androidx's FileProvider keeps each authority's folders in a static map: this test's app has new ones
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** "ApiModule" as the app's React host made it. */
    static RNCApiModule module() {
        return MainApplication.getApplication().getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(RNCApiModule.class);
    }

    /** postMessage(type, {key: value, …}); the answers so far, after the main looper is idle. */
    static List<ReadableMap> post(String type, Object... keyValues) {
        JavaOnlyMap data = new JavaOnlyMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof Integer) data.putInt(key, (Integer) v);
            else if (v instanceof String[]) {
                JavaOnlyArray a = new JavaOnlyArray();
                for (String s : (String[]) v) a.pushString(s);
                data.putArray(key, a);
            } else data.putString(key, (String) v);
        }
        List<ReadableMap> answers = new CopyOnWriteArrayList<>();
        module().postMessage(type, data, args -> answers.add((ReadableMap) args[0]));
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /** The one answer to postMessage, waiting for one given from another thread. */
    static ReadableMap call(String type, Object... keyValues) throws InterruptedException {
        return answer(post(type, keyValues));
    }

    /** The one answer in answers, running the main looper up to 10 s for one given from another thread. */
    static ReadableMap answer(List<ReadableMap> answers) throws InterruptedException {
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("answers " + answers, 1, answers.size());
        return answers.get(0);
    }

    /** Asserts an answer's code and msg. */
    static void assertAnswer(int code, String msg, ReadableMap answer) {
        assertEquals(answer.toString(), code, answer.getInt("code"));
        assertEquals(answer.toString(), msg, answer.getString("msg"));
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The activity the app last started for a result. */
    static ShadowActivity.IntentForResult started(HomeActivity home) {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        return started;
    }

    /** The started activity's result, handed to HomeActivity as Android does. */
    static void result(HomeActivity home, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(home).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the activity's last permission request; Android hands the result to it. */
    static void answerPermissions(HomeActivity home, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(home.getApplication()).denyPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
