/*
 * Builds a routing table from path-like names to annotated handler methods of the API objects, and
 * runs a matched handler through reflection. The constructor creates every API object, registers
 * each one under a prefix, and, when the current activity is HomeActivity, forwards permission
 * results to the APIs that request permissions. Subclasses look up a name in the table, build an
 * ApiContext, and implement invokeBridge, which decides the thread and then calls
 * invokeInnerBridge.
 */
package com.calledor.cps.bridge;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.meldara.support.permission.PmManager;
import com.facebook.react.bridge.ReactContext;
import com.tencent.bugly.crashreport.CrashReport;
import com.calledor.cps.HomeActivity;
import com.calledor.cps.api.AlipayApi;
import com.calledor.cps.api.DeviceApi;
import com.calledor.cps.api.FaceVerifyApi;
import com.calledor.cps.api.FastLoginApi;
import com.calledor.cps.api.FileApi;
import com.calledor.cps.api.ImageApi;
import com.calledor.cps.api.JpushApi;
import com.calledor.cps.api.NotifyApi;
import com.calledor.cps.api.PermissionApi;
import com.calledor.cps.api.SystemApi;
import com.calledor.cps.api.UiDialogApi;
import com.calledor.cps.api.VideoApi;
import com.calledor.cps.api.VisitApi;
import com.calledor.cps.api.WeiboApi;
import com.calledor.cps.api.WeixinApi;
import com.calledor.cps.tracking.logger.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseJsBridge {
    /**
     * Maps a full name such as "/file/foo" (for a method foo on the file API) to its handler.
     * Registering the same name again replaces the earlier entry.
     */
    protected Map<String, InterfaceMethod> m_interface = new HashMap<>();

    public BaseJsBridge(ReactContext reactContext) {
        // Runs before any subclass field is assigned, so the table is filled before a subclass
        // adds its own "/meta" entries.
        importMetaJavascript(reactContext);
    }

    protected Map<String, InterfaceMethod> getInterface() {
        return m_interface;
    }

    protected abstract void invokeBridge(final InterfaceMethod methodInfo, final ApiContext bridge);

    /**
     * Invokes the handler with the context as its only argument. Any failure is reported back to
     * the caller as code 1, so a thrown handler still produces a reply.
     */
    protected void invokeInnerBridge(InterfaceMethod methodInfo, ApiContext bridge){
        try {
            // Must come before the call, because the context reads this flag when it formats a
            // reply.
            bridge.setIsAsync(methodInfo.m_isAsyncInterface);
            methodInfo.m_method.invoke(methodInfo.m_target, bridge);
        } catch (InvocationTargetException e) {
            // The handler itself threw, so its own exception message becomes "msg".
            bridge.setReturn(1, e.getCause().getMessage());
            Logger.Companion.e("invokeInnerBridge InvocationTargetException异常：" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            // Reflection failures, such as an access or argument error, are also sent to the crash
            // reporter before replying.
            CrashReport.postCatchedException(e);
            bridge.setReturn(1, e.getMessage());
            Logger.Companion.e("invokeInnerBridge Exception异常：" + e.getMessage());
            e.printStackTrace();
        }
    }



    private void importMetaJavascript(ReactContext reactContext) {
        final UiDialogApi jsUiDialogApi = new UiDialogApi(reactContext);
        final WeixinApi jsWeixinApi = new WeixinApi(reactContext);
        final AlipayApi jsAlipayApi = new AlipayApi(reactContext);
        final PermissionApi jsPermissionApi = new PermissionApi(reactContext);
        final FileApi jsFileApi = new FileApi(reactContext);
        final WeiboApi jsWeiboApi = new WeiboApi(reactContext);
        final JpushApi jsJpushApi = new JpushApi(reactContext);
        final ImageApi jsImageApi = new ImageApi(reactContext);
        final VideoApi jsVideoApi = new VideoApi(reactContext);
        final FaceVerifyApi jsFaceVerifyApi = new FaceVerifyApi(reactContext);
        final SystemApi jsSystemApi = new SystemApi(reactContext);
        final VisitApi jsVisitApi = new VisitApi(reactContext);
        final FastLoginApi jsCpsFastLoginApi = new FastLoginApi(reactContext);
        final NotifyApi jsNotifyApi = new NotifyApi(reactContext);
        final DeviceApi jsDeviceApi = new DeviceApi(reactContext);

        // Permission callbacks are registered only when the activity present at construction is
        // HomeActivity; otherwise the image, face-verify, file and permission APIs receive no
        // grant or deny results from here.
        Activity activity = reactContext.getCurrentActivity();
        if(activity != null && activity instanceof HomeActivity){
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.addOnPermissionsListener(new EasyPermissions.PermissionCallbacks() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    Log.d("Dragon_permission","onRequestPermissionsResult");
                    // Raw results go to PmManager; the granted and denied lists are sent to the
                    // same four APIs in a fixed order.
                    PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);
                }
                @Override
                public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
                    jsImageApi.onPermissionsGranted(requestCode, perms);
                    jsFaceVerifyApi.onPermissionsGranted(requestCode, perms);
                    jsFileApi.onPermissionsGranted(requestCode, perms);
                    jsPermissionApi.onPermissionsGranted(requestCode, perms);
                }
                @Override
                public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
                    jsImageApi.onPermissionsDenied(requestCode, perms);
                    jsFaceVerifyApi.onPermissionsDenied(requestCode, perms);
                    jsFileApi.onPermissionsDenied(requestCode, perms);
                    jsPermissionApi.onPermissionsDenied(requestCode, perms);
                }
            });
        }

        // Each API object's prefix forms the first part of its routes.
        importJavascriptInterface("/ui/dialog", jsUiDialogApi);
        importJavascriptInterface("/weixin", jsWeixinApi);
        importJavascriptInterface("/alipay", jsAlipayApi);
        importJavascriptInterface("/file", jsFileApi);
        importJavascriptInterface("/weibo", jsWeiboApi);
        importJavascriptInterface("/jpush", jsJpushApi);
        importJavascriptInterface("/image", jsImageApi);
        importJavascriptInterface("/video", jsVideoApi);
        importJavascriptInterface("/system", jsSystemApi);
        importJavascriptInterface("/visit", jsVisitApi);
        importJavascriptInterface("/cpsFastLogin", jsCpsFastLoginApi);
        importJavascriptInterface("/notify", jsNotifyApi);
        importJavascriptInterface("/faceVerify", jsFaceVerifyApi);
        importJavascriptInterface("/device", jsDeviceApi);
        importJavascriptInterface("/permission",jsPermissionApi);
    }

    /**
     * Scans the target's public methods, including inherited ones, and keeps only methods that
     * carry one of the two annotations and take exactly one parameter.
     */
    protected void importJavascriptInterface(String prefix, Object target) {
        Method[] methods = target.getClass().getMethods();
        for (Method method : methods) {
            Annotation[] annotations = method.getAnnotations();

            //读取方法上的“注解”,只有含有 （@ApiJsInterface || @ApiJsAsyncInterface）的方法才支持调用
            boolean isInterface = false;
            boolean isAsyncInterface = false;
            // The first matching annotation decides the mode, so a method carrying both is treated
            // as async only if @ApiJsAsyncInterface is found first.
            for (Annotation annotation : annotations) {
                if (annotation.annotationType().isAssignableFrom(ApiJsInterface.class)) {
                    isInterface = true;
                    break;
                }
                if (annotation.annotationType().isAssignableFrom(ApiJsAsyncInterface.class)) {
                    isAsyncInterface = true;
                    break;
                }
            }

            if (false == isInterface && false == isAsyncInterface) {
                //如果没有这两个注解之一 就不支持调用
                continue;
            }
            //每个js接口方法 都有一个ApiContext参数
            Class<?>[] params = method.getParameterTypes();
            // The single parameter must be a type that ApiContext can be assigned to, such as
            // ApiContext itself; any other signature is skipped without notice.
            if (params.length != 1 || false == params[0].isAssignableFrom(ApiContext.class)) {
                continue;
            }
            // For example, prefix "/system" and a method named foo give "/system/foo".
            String interfaceName = prefix + "/" + method.getName();
            m_interface.put(interfaceName, new InterfaceMethod(target, method, isAsyncInterface));
        }
    }
}
