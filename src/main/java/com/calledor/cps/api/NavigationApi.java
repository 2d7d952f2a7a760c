/*
 * Keeps a static, process-wide list of live activities, fed by onActivityCreate and
 * onActivityDestroy, and uses it to route URLs into HomeActivity from outside any activity. Index
 * 0 is the earliest registered activity still alive, and autoGo and getCurrentActivity use it only
 * when it is a HomeActivity.
 */
package com.calledor.cps.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class NavigationApi {

	/**
	 * Set by init; autoGo reads it only when no activity is registered, so init must run before
	 * that path is reached.
	 */
	private static Context ms_applicationContext;

	public static void init(Context context) {
		ms_applicationContext = context.getApplicationContext();
	}

	private static List<Activity> ms_activitys = new ArrayList<>();

	public static List<Activity> activities() {
		return ms_activitys;
	}

	public static void autoGo(String url) {
		Log.e("NavigationApi", "autoGo url:" + url + ", ms_activitys.size:" +  ms_activitys.size());
		// With an activity alive the URL is opened in place; otherwise HomeActivity is launched
		// from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and receives the URL
		// as the url extra.
		if(ms_activitys.size() > 0) {
			Activity topActivity = ms_activitys.get(0);
			if(topActivity instanceof HomeActivity) {
				HomeActivity homeActivity = (HomeActivity) topActivity;
				if(url != null && !url.isEmpty())
					homeActivity.openUrl(url);
			} else {
				Log.e("NavigationApi", "topActivity was not instanceof HomeActivity");
			}
		} else {
			Intent intent = new Intent(ms_applicationContext, HomeActivity.class);
			if(url != null && !url.isEmpty())
				intent.putExtra("url", url);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ms_applicationContext.startActivity(intent);
		}
	}

	public static int getActivityCount() {
		return ms_activitys.size();
	}

	public static void onActivityCreate(Activity activity) {
		ms_activitys.add(activity);
	}

	public static void onActivityDestroy(Activity activity) {
		ms_activitys.remove(activity);
	}

	/**
	 * Falls back to React's current activity when nothing is registered or the first entry is not
	 * a HomeActivity.
	 */
	public static Activity getCurrentActivity(ReactContext context) {
		if (ms_activitys.size() > 0) {
			Activity topActivity = ms_activitys.get(0);
			if (topActivity instanceof HomeActivity) {
				return topActivity;
			}
		}
		return context.getCurrentActivity();
	}
}
