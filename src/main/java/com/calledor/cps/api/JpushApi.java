/*
 * Bridges push-notification controls from JavaScript to the JPush SDK: turning push on and off,
 * reporting its state and registration id, and binding an alias or tags to this device, with each
 * answer sent synchronously as 0 for success or 1 for failure.
 */
package com.calledor.cps.api;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.jpush.XysJPushHelper;
import com.calledor.cps.tracking.logger.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JpushApi {


	private Context m_context;

	public JpushApi(Context context) {
		m_context = context;
	}

	@ApiJsInterface
	public void enablePush(ApiContext context) {
		JPushInterface.resumePush(m_context);
		context.setReturn(0, "");
	}

	@ApiJsInterface
	public void disablePush(ApiContext context) {
		JPushInterface.stopPush(m_context);
		context.setReturn(0, "");
	}

	@ApiJsInterface
	public void isPushEnabled(ApiContext context) {
		// The boolean payload is the inverse of the SDK's stopped flag, so true means push is
		// running.
		if (JPushInterface.isPushStopped(m_context)) {
			context.setReturn(0, "", false);
		} else {
			context.setReturn(0, "", true);
		}
	}

	@ApiJsInterface
	public void getRegistrationId(ApiContext context) {
		String registrationId = JPushInterface.getRegistrationID(m_context);
		// Both null and an empty id are treated as not yet registered and answered with code 1, so
		// callers must ask again later.
		if (registrationId == null || registrationId.isEmpty()) {
			context.setReturn(1, "仍未注册到JPush的服务器");
			Logger.Companion.e("jpush_getRegistrationId 仍未注册到JPush的服务器");
		} else {
			context.setReturn(0, "", registrationId);
		}
	}

	@ApiJsInterface
	public void setAlias(ApiContext context) throws Exception {
		// When push is stopped it is resumed here, but the call still fails with code 1, so the
		// caller has to repeat setAlias once the service is back.
		if (JPushInterface.isPushStopped(m_context)) {
			JPushInterface.resumePush(m_context);
			context.setReturn(1, "请先开启推送服务");
			Logger.Companion.e("jpush_setAlias 请先开启推送服务");
			return;
		}
		String alias = context.getStringParameter("alias");
		// The shared sequence counter is bumped before each alias or tag request so each gets its
		// own number, which JPush hands back in its result callback.
		XysJPushHelper.sequence++;
		JPushInterface.setAlias(m_context, XysJPushHelper.sequence, alias);
		context.setReturn(0, "", "");
	}

	@ApiJsInterface
	public void setTags(ApiContext context) throws Exception {
		if (JPushInterface.isPushStopped(m_context)) {
			JPushInterface.resumePush(m_context);
			context.setReturn(1, "请先开启推送服务");
			Logger.Companion.e("jpush_setTags 请先开启推送服务");
			return;
		}
		List<String> strings = context.getStringParameters("tags");
		Set<String> tags = new HashSet<>();
		// Copying into a set drops duplicate tags, e.g. a, b, a becomes the two tags a and b.
		for (String x : strings) tags.add(x);

		XysJPushHelper.sequence++;
		JPushInterface.setTags(m_context, XysJPushHelper.sequence, tags);
		context.setReturn(0, "", "");
	}
}
