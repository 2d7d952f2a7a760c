/*
 * Shows short toasts and full-screen confirm or alert popups built from PopupView. confirm and
 * alert get an Activity from the context, either directly or as a ReactContext's current activity,
 * and do nothing when none is available. The popup is then built and attached on the UI thread.
 * Each button calls the matching listener callback, if a listener was given, and removes the popup
 * from its parent.
 */
package com.calledor.cps.util;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.ui.PopupView;

public class Dialog {

    private static Activity getActivity(Context context){
        if (context instanceof Activity) {
            return (Activity)context;
        } else if (context instanceof ReactContext) {
            ReactContext reactContext = (ReactContext)context;
            Activity activity = reactContext.getCurrentActivity();
            // A finishing activity counts as unavailable, so no popup is attached to a screen that
            // is closing.
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public static void tip(Context context, String msg) {
        // Unlike confirm and alert, this is not posted to the UI thread, so the caller must be on
        // a thread that can show a toast.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void confirm(final Context context, final String title, final String msg, final ConfirmListener listener) {
        final Activity activity = getActivity(context);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is built inside the runnable because views must be created and attached
                // on the UI thread.
                final PopupView view = new PopupView(activity);
                // Both the confirm and the cancel button report to the listener first, then detach
                // the popup from the content view it is added to below.
                view.setConfirm(title, msg, new PopupView.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                }, new PopupView.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                });
                // MATCH_PARENT in both directions makes the popup cover the whole content area
                // above the existing layout.
                activity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        });
    }

    public static void alert(final Context context, final String title, final String msg, final AlertListener listener) {
        final Activity activity = getActivity(context);
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PopupView view = new PopupView(activity);
                // An alert has a single button, which reports onConfirm and removes the popup.
                view.setAlert(title, msg, new PopupView.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                });
                activity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        });
    }

    public interface AlertListener {
        public void onConfirm();
    }

    /**
     * Callbacks for the two confirm-popup buttons, one per button.
     */
    public interface ConfirmListener {
        public void onConfirm();
        public void onCancel();
    }
}
