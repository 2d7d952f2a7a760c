/*
 * Checks the first run from SplashActivity: the splash shows the privacy title, confirm records
 * agreement, finishes the splash and starts HomeActivity, whose content holds a ReactRootView for
 * the main component.
 */
package com.calledor.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAsksConsentThenOpensHomeWithItsReactRoot() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = splash.findViewById(R.id.tit);
        assertEquals(splash.getString(R.string.privacy_title), title.getText().toString());

        splash.findViewById(R.id.confirm).performClick();
        assertTrue(SplashActivity.isAgreePrivacy());
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // Building HomeActivity from the recorded intent keeps any extras the splash put in it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals(HomeActivity.MAIN_COMPONENT_NAME, findRoot(home).getJSModuleName());
    }

    /**
     * Relies on the React root being the first child of the content frame.
     */
    static ReactRootView findRoot(android.app.Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (ReactRootView) content.getChildAt(0);
    }
}
