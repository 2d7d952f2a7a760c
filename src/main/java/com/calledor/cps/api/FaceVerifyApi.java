/*
 * Runs face verification for JS through one of three SDK flows, chosen by the provider parameter.
 * faceService first checks the camera permission and requests it when missing. It then reaches
 * disposeFace, either directly or from the grant callback, and disposeFace dispatches on provider.
 * Each flow validates its own parameters and starts the SDK. Its callback answers the context held
 * in m_FaceVerifyContext and clears it. That single field is state shared by all paths, so one
 * verification is pending at a time and a new call replaces the stored context.
 */
package com.calledor.cps.api;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.meldara.support.permission.PmManager;
import com.meldara.support.permission.common.PermissionData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.util.Config;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.wbCloudFaceLive.FaceVerify;

import java.util.ArrayList;
import java.util.List;

public class FaceVerifyApi {
  private ReactContext m_context;
  /**
   * The pending verification call. Each path that answers also sets this to null, and the guards
   * `!= null` make a second answer for the same call a no-op.
   */
  private ApiContext m_FaceVerifyContext;


  public FaceVerifyApi(ReactContext context) {
    super();
    m_context = context;

  }

  @ApiJsInterface
  public void faceService(ApiContext context) {
    this.m_FaceVerifyContext = context;

    // Without camera permission the request flow takes over and faceService returns. The call is
    // answered later by the permission callbacks or the chosen flow.
    if (!PmManager.Companion
        .single()
        .hasPermissions(m_context.getCurrentActivity(), new PermissionData[]{PermissionData.CAMERA})) {
      permission();
      Logger.Companion.w("faceVerify_faceService 人脸核身需要相机");
      return;
    }
    String provider = this.m_FaceVerifyContext.getStringParameter("provider");
    disposeFace
        (provider);
  }

  private void permission() {

    PmManager.Companion
        .single()
        .permissionApply(m_context.getCurrentActivity(),
            "人脸核身需要相机",
            Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO,
            new PermissionData[]{PermissionData.CAMERA},
            new PmManager.OnListener() {
              @Override
              public void onSuccess() {
                // provider is read again from the stored field, because the grant arrives
                // asynchronously after faceService has returned.
                String provider = m_FaceVerifyContext.getStringParameter("provider");
                disposeFace(provider);
              }

              @Override
              public void onFailure(@NonNull ArrayList<String> neverAskAgainPermission) {
                // A denial shows a toast and answers the pending call with 10001. Clearing the
                // field afterwards drops any later answer.
                Toast.makeText(m_context.getApplicationContext(), "人脸核身需要相机", Toast.LENGTH_SHORT).show();
                if (m_FaceVerifyContext != null) {
                  Logger.Companion.w("faceVerify_permission 人脸核身需要相机");
                  m_FaceVerifyContext.setReturn(10001, "人脸核身需要相机");
                  m_FaceVerifyContext = null;
                }
              }
            });
  }

  private void disposeFace(String provider) {
    // 人脸核身类型 FACEID TENCENT ESIGN
    Log.d("dragon_face", "m_FaceVerifyContext" + provider);
    // A provider outside these three names, or none, is answered with 1001. The names must match
    // those listed in getSupportList.
    switch (provider == null ? "" : provider) {
      case "FACEID":
        _faceIdService();
        break;
      case "TENCENT":
        _faceService();
        break;
      case "ESIGN":
        _esignFaceService();
        break;
      default:
        if (m_FaceVerifyContext != null) {
          m_FaceVerifyContext.setReturn(1001, "provider参数错误");
          Logger.Companion.w("faceVerify_disposeFace provider参数错误");
          m_FaceVerifyContext = null;
        }
    }
  }


  private void _faceService() {
    if (m_FaceVerifyContext == null) {
      return;
    }

    // appId and keyLicence come from Config and mode is fixed to GRADE. Only the five values below
    // come from the JS call.
    String userId = this.m_FaceVerifyContext.getStringParameter("userId");
    String orderNo = this.m_FaceVerifyContext.getStringParameter("orderNo");
    String faceId = this.m_FaceVerifyContext.getStringParameter("faceId");
    String nonceStr = this.m_FaceVerifyContext.getStringParameter("nonceStr");
    String sign = this.m_FaceVerifyContext.getStringParameter("sign");
    String appId = Config.get("sdk_faceverify_appid");
    FaceVerifyStatus.Mode mode = FaceVerifyStatus.Mode.GRADE;
    String keyLicence = Config.get("sdk_faceverify_keylicence");

    // The five checks run in a fixed order, and the first empty value ends the call with 1001
    // naming it. Example: userId is set and orderNo is "", so the answer is 1001 "缺少orderNo参数" and
    // the SDK is never started.
    if (userId.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少userId参数");
      Logger.Companion.e("faceVerify_faceService 缺少userId参数");
      m_FaceVerifyContext = null;
      return;
    }
    if (orderNo.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少orderNo参数");
      Logger.Companion.e("faceVerify_faceService 缺少orderNo参数");
      m_FaceVerifyContext = null;
      return;
    }
    if (faceId.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少faceId参数");
      Logger.Companion.e("faceVerify_faceService 缺少faceId参数");
      m_FaceVerifyContext = null;
      return;
    }
    if (nonceStr.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少nonceStr参数");
      Logger.Companion.e("faceVerify_faceService 缺少nonceStr参数");
      m_FaceVerifyContext = null;
      return;
    }
    if (sign.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少sign参数");
      Logger.Companion.e("faceVerify_faceService 缺少sign参数");
      m_FaceVerifyContext = null;
      return;
    }

    // The argument order is appId, orderNo, sign, faceId, nonceStr, userId, which differs from the
    // order the values were read. Keep it when editing.
    FaceVerify.wbFaceVerify(m_context.getCurrentActivity(), appId, orderNo, sign, faceId, nonceStr, userId, mode, keyLicence, new FinishListener<WritableMap>() {
      @Override
      public void onFinish(int code, String msg, WritableMap result) {
        // The SDK's code, message and result pass through unchanged. Any nonzero code is also
        // logged before the pending context is cleared.
        if (m_FaceVerifyContext != null) {
          m_FaceVerifyContext.setReturn(code, msg, result);
          if (code != 0) {
            Logger.Companion.e("faceVerify_faceService 执行异常： code:" + code + " msg:" + msg);
          }
          m_FaceVerifyContext = null;
        }
      }
    });
  }

  private void _faceIdService() {
    if (m_FaceVerifyContext == null) {
      return;
    }

    String faceToken = m_FaceVerifyContext.getStringParameter("faceToken");

    if (faceToken.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少faceToken参数");
      Logger.Companion.w("faceVerify_faceIdService 缺少faceToken参数");
      m_FaceVerifyContext = null;
      return;
    }

    // Unlike the other two flows, this one receives the ReactContext rather than the current
    // Activity.
    FaceVerify.megFaceVerify(m_context,
        faceToken, new FinishListener<WritableMap>() {
          @Override
          public void onFinish(int code, String msg, WritableMap result) {
            if (m_FaceVerifyContext != null) {
              m_FaceVerifyContext.setReturn(code, msg, result);
              if (code != 0) {
                Logger.Companion.e("faceVerify_faceIdService 执行异常： code:" + code + " msg:" + msg);
              }
              m_FaceVerifyContext = null;
            }
          }
        });
  }

  private void _esignFaceService() {
    if (m_FaceVerifyContext == null) {
      return;
    }
    String key = m_FaceVerifyContext.getStringParameter("key");
    String license = m_FaceVerifyContext.getStringParameter("license");
    String faceToken = m_FaceVerifyContext.getStringParameter("faceToken");

    // An empty key or license from JS is replaced by a built-in value before the checks below.
    // faceToken has no such default.
    if (TextUtils.isEmpty(key)) {
      key = "p_7d406dcbdf77d0d6ad7735d3753d6a27";
    }

    if (TextUtils.isEmpty(license)) {
      license = "p_bBFx20OEK7eAsuyszwMGx3/90v3WeiD8AKj4JFm+oGlZ062bjwQFXsSJrQvcuWirKuyQYwuSqnoSWm2qtg5uLQDhPQm1Zo+uVnZLZEv5y3xH2vIgy1kOuArP2Am3OG9R6uWoWzZtwL5pFUyUKdnNj92ox8FmNEVhgtfdvfikFpcsVKU9918kYk3hJ2TAvs4WZm1cMaJWgZOLx0y7qbnjNDhOJm85caxV3qMnavsNWh4DS2VImUldf6J8chHyprrpDJlnIqdEBCIx4+YsEjIo5i1Z3KTXTOg42Uqxf/seeJH0vAy74wjWFSs9l3WoMmePPziRs5MJI46RyjHfCs9464gTQXAeH33Cru4Ni76brEWsRolpLT9k0SMqX+Ghtoz5Xcy/dqyyCqPqHeRGsBiPbp3+TUegfUltAw+UNGiCl9zcaDuGhNUsEkIMPPnykWn2EpJoRQP8yvSK0ubDTktfvFk+lJTeHqruN/NYDhy2yIhrEBl16iuw976bsUiJTJ7SH0758vJrRvXduukQ5xRcMNWsES2DMqsm1CQXINI/pI76miGLacm+ZcqF2i1RLa3OiGIGLNLNkOyyUfJT+pScRaCmlRB9jc8agc8XvjUtuTIappKUwPFDICO3EgffXQXyqwNXLeicyxf/fhJZFZxze6RrB4D3hbZeglXj/8/nfx5cxsOIVuHUCs6Qfrx3EpmNuOdKigTSkmi5stmFqptoGbBUiXnZVwvNcJQ/s/WzK5RN7i7oJ2BVTMkPVtUUYDeH";
    }

    if (key.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少key参数");
      Logger.Companion.w("faceVerify_esignFaceService 缺少key参数");
      m_FaceVerifyContext = null;
      return;
    }

    if (license.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少license参数");
      Logger.Companion.w("faceVerify_esignFaceService 缺少license参数");
      m_FaceVerifyContext = null;
      return;
    }

    if (faceToken.equals("")) {
      m_FaceVerifyContext.setReturn(1001, "缺少faceToken参数");
      Logger.Companion.w("faceVerify_esignFaceService 缺少faceToken参数");
      m_FaceVerifyContext = null;
      return;
    }

    // The answer is given the same way as in the other flows: the SDK's code, message and result,
    // then the field is cleared.
    FaceVerify.esignFaceVerify(m_context.getCurrentActivity(), key, license, faceToken, new FinishListener<WritableMap>() {
      @Override
      public void onFinish(int code, String msg, WritableMap result) {
        if (m_FaceVerifyContext != null) {
          m_FaceVerifyContext.setReturn(code, msg, result);
          if (code != 0) {
            Logger.Companion.e("faceVerify_esignFaceService 执行异常： code:" + code + " msg:" + msg);
          }
          m_FaceVerifyContext = null;
        }
      }
    });

  }


  @ApiJsInterface
  public void getSupportList(final ApiContext context) {
    Log.d("david", "getSupportList");
    // These names must match the cases in disposeFace's switch. Any name listed here but missing
    // there would be answered with 1001.
    WritableArray array = Arguments.createArray();
    // 人脸核身类型 FACEID TENCENT ESIGN
    array.pushString("FACEID");
    array.pushString("TENCENT");
    array.pushString("ESIGN");

    context.setReturn(0, "", array);
  }



  public void onPermissionsGranted(int requestCode, List<String> perms) {

  }


  public void onPermissionsDenied(int requestCode, List<String> perms) {
  }
}
