/*
 * Lets JavaScript check or request runtime permissions by sending numeric type codes, which are
 * mapped to PermissionData values and handed to PmManager. hasPermission answers at once from the
 * current grant state, while getPermission answers later from PmManager's listener after the user
 * responds. The grant and denial hooks here only log.
 */
package com.calledor.cps.api;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionApi {
    private ReactContext m_context;

    public PermissionApi(ReactContext context) {
        m_context = context;
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LogUtil.d("Dragon_permission", "onPermissionsGranted requestCode = " + requestCode);

    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LogUtil.d("Dragon_permission", "onPermissionsDenied requestCode = " + requestCode);
    }

    private final String PERMISSION_TYPES = "permissionTypes";
    private final String PERMISSION = "permission";

    @ApiJsInterface
    public void hasPermission(ApiContext context) {
        Activity currentActivity = m_context.getCurrentActivity();
        // The codes are read from the permission parameter and copied into an ArrayList, the type
        // the mapping method takes.
        List<String> strings = context.getStringParameters(PERMISSION);
        LogUtil.d("Dragon_permission", "permissionTypes = " + strings);
        PermissionData[] permissionDatas = disposePermissionTypes(new ArrayList<>(strings));
        boolean granted = PmManager.Companion.single().hasPermissions(currentActivity, permissionDatas);
        if (granted) {
            LogUtil.d("Dragon_permission", "hasPermission 所需权限均已同意");
            context.setReturn(0, "所需权限均已同意");
        } else {
            LogUtil.d("Dragon_permission", "hasPermission 存在没有同意的权限");
            context.setReturn(1, "存在没有同意的权限");
        }
    }

    @ApiJsInterface
    public void getPermission(ApiContext context) {
        Activity currentActivity = m_context.getCurrentActivity();
        List<String> strings = context.getStringParameters(PERMISSION);
        LogUtil.d("Dragon_permission", "permissionTypes = " + strings);
        PermissionData[] permissionDatas = disposePermissionTypes(new ArrayList<>(strings));
        // The request uses the fixed code 1000001, and the anonymous listener is what resolves the
        // JavaScript call: 0 from onSuccess and 1 from onFailure.
        PmManager.Companion.single().permissionApply(currentActivity, "", 1000001, permissionDatas, new PmManager.OnListener() {
            @Override
            public void onFailure(@NonNull ArrayList<String> list) {
                LogUtil.d("Dragon_permission", "getPermission onFailure");
                context.setReturn(1, "存在没有同意的权限");
            }

            @Override
            public void onSuccess() {
                LogUtil.d("Dragon_permission", "getPermission onSuccess");
                context.setReturn(0, "所需权限均已同意");
            }
        });
    }

    private PermissionData[] disposePermissionTypes(String json) {
        try {
            Gson gson = new Gson();
            PermissionTypeBean typeBean = gson.fromJson(json, PermissionTypeBean.class);
            return disposePermissionTypes(typeBean.permission);
        } catch (Exception e) {
            e.printStackTrace();
            return new PermissionData[0];
        }
    }

    /**
     * Unknown codes are skipped without error, so 101 and 999 give just CAMERA and an empty list
     * gives an empty array; repeated codes are kept as repeated entries.
     */
    public PermissionData[] disposePermissionTypes(ArrayList<String> permission) {
        List<PermissionData> permissionDatas = new ArrayList<>();
        for (int i = 0; i < permission.size(); i++) {
            String type = permission.get(i);
            switch (type) {
                case PermissionTypeBean.CAMERA:
                    permissionDatas.add(PermissionData.CAMERA);
                    break;
                case PermissionTypeBean.LOCATION:
                    permissionDatas.add(PermissionData.LOCATION);
                    break;
                case PermissionTypeBean.AUDIO:
                    permissionDatas.add(PermissionData.AUDIO);
                    break;
                case PermissionTypeBean.EXTERNAL:
                    permissionDatas.add(PermissionData.EXTERNAL);
                    break;
            }
        }
        return permissionDatas.toArray(new PermissionData[permissionDatas.size()]);
    }

    /**
     * Type codes accepted from JavaScript: 101 camera, 102 location, 103 audio and 104 external
     * storage.
     */
    private class PermissionTypeBean {
        private static final String CAMERA = "101";
        private static final String LOCATION = "102";
        private static final String AUDIO = "103";
        private static final String EXTERNAL = "104";
        private ArrayList<String> permission = new ArrayList<>();
    }


}
