/*
 * Starts loading the React Native root view for HomeActivity at once, while the splash layout
 * shows. If the stored "agree_privacy" value is "1", it goes straight on to HomeActivity.
 * Otherwise a confirm dialog asks for agreement. Confirming stores "1" and goes on; cancelling
 * finishes the activity without opening home.
 */
package com.calledor.cps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calledor.cps.lib_common.utils.Store;
import com.calledor.cps.rn.RNRootViewPreLoader;
import com.calledor.cps.util.Dialog;

/**
 * The launcher: asks once for agreement to the privacy policy, then opens HomeActivity.
 */
public class SplashActivity extends Activity {
    private static final String STORE_AGREE_PRIVACY = "agree_privacy";

    public static boolean isAgreePrivacy() {
        // Reads through MainApplication.getApplication, so it works only after the application's
        // onCreate has run.
        return "1".equals(Store.get(MainApplication.getApplication(), STORE_AGREE_PRIVACY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Preloading comes before the privacy check, so the root view loads while the user reads
        // the dialog.
        RNRootViewPreLoader.preLoad(this, null, HomeActivity.MAIN_COMPONENT_NAME);
        if (isAgreePrivacy()) {
            goHome();
            return;
        }
        Dialog.confirm(this, getString(R.string.privacy_title), getString(R.string.privacy_message),
                new Dialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Store.set(SplashActivity.this, STORE_AGREE_PRIVACY, "1");
                        goHome();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
    }

    private void goHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing the splash means Back from HomeActivity does not return to it.
        finish();
    }
}
