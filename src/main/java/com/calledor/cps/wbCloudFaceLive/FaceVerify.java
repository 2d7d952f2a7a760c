/*
 * Runs face verification through one of three SDKs and reports the outcome to a FinishListener of
 * WritableMap. Each public method chains callbacks: a setup step (login, pre-detection or init)
 * must succeed before the verification step is started from inside its callback, and a failed
 * setup ends the flow there. Success is always reported as code 0 with a map built by
 * Arguments.createMap from the SDK's result fields, while failures carry an int code, a message
 * and null data. The only state shared between calls is the static MegLiveManager field.
 */
package com.calledor.cps.wbCloudFaceLive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.esign.facesdk.EsignSDK;
import com.esign.facesdk.data.Config;
import com.esign.facesdk.net.response.FaceResultResponse;
import com.esign.facesdk.net.response.InitResponse;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.calledor.cps.util.FinishListener;

public class FaceVerify {
    /**
     * Set by megFaceVerify and read inside its pre-detection callback to start detection; being
     * static, it is shared by all calls and overwritten by each one.
     */
    static private MegLiveManager megLiveManager;

    /**
     * Puts the parameters into a Bundle for initSdk, and only onLoginSuccess goes on to
     * startWbFaceVerifySdk; results arrive solely through the listener from the SDK callbacks,
     * never as a return value.
     */
    public static void wbFaceVerify(final Activity activity, String appId, String orderNo, String sign, String faceId, String nonce, String userId, FaceVerifyStatus.Mode faceVerifyMode, String keyLicence, final FinishListener<WritableMap> finishListener) {
        /** ===== 初始化参数配置==== */
        Bundle data = new Bundle();

        Log.d("dragon_face", "我是进来的；appId=" + appId + "；userId=" + userId + "；orderNo=" + orderNo + "；faceId=" + faceId + "；nonce="+nonce + "；mode="+ faceVerifyMode);

        // The InputData arguments are positional, so their order must match the constructor; the
        // version is fixed at 1.0.0 and every other field comes straight from the caller.
        data.putSerializable("inputData", new WbCloudFaceVerifySdk.InputData(
                faceId, // faceId
                orderNo, // 订单号
                appId, // 开发者 APPID
                "1.0.0", // 版本号 默认 1.0.0
                nonce, // 随机串（请保持 32 位长度内）
                userId, // 用于区别用户
                sign, // 签名
                faceVerifyMode, // 刷脸方式
                keyLicence // licence
        ));
        // 设置主题配色
        data.putString("colorMode", "black");
        // 录制视频
        data.putBoolean("videoUpload", true);
        // 提示音
        data.putBoolean("playVoice", true);
        // 设置语言
        data.putString("WBFaceVerifyLanguage", "WBFaceVerifyLanguage_zh_cn");
        // 比对方式：身份证比对
        data.putString("compareType", "idCard");
        // 初始化sdk, 输入参数为初始化Bundle跟登录回调函数
        WbCloudFaceVerifySdk.getInstance().initSdk(activity, data, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                // 登录成功,启动刷脸流程,返回刷脸结果
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                    // Each branch of this handler calls finishListener exactly once: 0 with a map
                    // on success, the SDK's parsed error code on failure, and 999999 with null
                    // data when the result or its error is null.
                    @Override
                    public void onFinish(final WbFaceVerifyResult result) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                // 刷脸成功，返回刷脸 sign 等结果
                                WritableMap params = Arguments.createMap();
                                // The success map holds sign, liveRate, similarity and orderNo as
                                // the strings the SDK returns.
                                params.putString("sign", result.getSign());
                                params.putString("liveRate", result.getLiveRate());
                                params.putString("similarity", result.getSimilarity());
                                params.putString("orderNo", result.getOrderNo());

                                finishListener.onFinish(0, "刷脸成功", params);
                                Log.d("dragon_face", "刷脸成功! Sign=" + result.getSign() + "; liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity()
                                        +"orderNo=" + result.getOrderNo());
                            } else {
                                // 刷脸失败
                                WbFaceError error = result.getError();
                                if (error != null) {
                                    // The SDK gives the code as a String, so it is parsed to an
                                    // int; appending an empty string turns a null description into
                                    // the text null.
                                    finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc() + "", null);
                                    Log.d("dragon_face", "刷脸失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                                    // For comparison-server failures the live rate and similarity
                                    // are still logged, after the listener has already been
                                    // notified.
                                    if (error.getDomain().equals("WBFaceErrorDomainCompareServer")) {
                                        Log.d("dragon_face", "对比失败，liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                    }
                                } else {
                                    Log.d("dragon_face", "sdk返回error为空！");
                                    finishListener.onFinish(999999, "sdk返回error为空！", null);
                                }
                            }
                        } else {
                            Log.d("dragon_face", "sdk返回结果为空！");
                            finishListener.onFinish(999999, "sdk返回error为空！", null);
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                // A login failure never reaches startWbFaceVerifySdk; the flow ends here with null
                // data.
                Log.d("dragon_face", "onLoginFailed!");
                // 登录失败
                if (error != null) {
                    Log.d("dragon_face", "登录失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());

                    // Parameter errors and errors from any other domain are reported identically,
                    // with the parsed code and the description; only the debug log line differs.
                    if (error.getDomain().equals("WBFaceErrorDomainParams")) {
                        //参数错误
                        Log.d("dragon_face", "2");
                        finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc(), null);
                    } else {
                        Log.d("dragon_face", "1");
                        finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc(), null);
                    }
                } else {
                    Log.d("dragon_face", "sdk返回error为空！");
                    // A login failure without an error object is reported as 999999.
                    finishListener.onFinish(999999, "sdk返回error为空", null);
                }
            }
        });
    }

    /**
     * Runs MegLiveManager in two stages, preDetect with the bizToken, Chinese language and a fixed
     * endpoint, then startDetect from inside onPreFinish; each stage treats only errorCode 1000 as
     * success and otherwise forwards the SDK's own code and message.
     */
    public static void megFaceVerify(Context context, String bizToken, final FinishListener<WritableMap> finishListener) {
        // 初始化人脸核身SDK
        String url = "https://api-ipv6.megvii.com";
        megLiveManager = MegLiveManager.getInstance();
        Log.d("dragon_face", "bizToken bizToken" + bizToken);
        megLiveManager.preDetect(context, bizToken, "zh", url, new PreCallback() {
            @Override
            public void onPreStart() {
            }

            @Override
            public void onPreFinish(String bizToken, int errorCode, String message) {
                Log.d("dragon_face", "onPreFinish" + errorCode + message);
                // 初始化成功
                if (errorCode == 1000) {
                    // Detection is configured and started only after a successful pre-detection;
                    // any other code goes straight to the listener in the else branch and
                    // startDetect is never called.
                    megLiveManager.setVerticalDetectionType(1);
                    megLiveManager.startDetect(new DetectCallback() {
                        @Override
                        public void onDetectFinish(String bizToken, int errorCode, String message, String rawResult) {
                            // 检测结束
                            Log.d("dragon_face", "onDetectFinish" + errorCode + message);
                            // On success the listener gets 0 and a map with the bizToken passed
                            // back by the callback, the raw result as deltaData, and the SDK
                            // message.
                            if (errorCode == 1000) {
                                WritableMap params = Arguments.createMap();
                                params.putString("bizTokenStr", bizToken);
                                params.putString("deltaData", rawResult);
                                params.putString("msg", message);
                                finishListener.onFinish(0, "人脸识别完成", params);
                            } else {
                                finishListener.onFinish(errorCode, message, null);
                            }
                            // TODO: 人脸识别ok拿到的结果给后端
                        }
                    });
                } else {
                    finishListener.onFinish(errorCode, message, null);
                }
            }
        });
    }

    /**
     * Initializes EsignSDK with the caller's key and license, and only on a successful init runs
     * faceVerify with faceAuthCode; every failure path parses the SDK code inside a try so the
     * listener always gets an int.
     */
    public static void esignFaceVerify(final Activity activity, final String key, final String license, final String faceAuthCode, final FinishListener<WritableMap> finishListener) {

        Config config = new Config();
        config.setKey(key); // 设置聚合 SDK Key
        config.setLicense(license); // 设置聚合 SDK License
        // 初始化聚合 SDK
        EsignSDK.Companion.getInstance().init(activity, config, new EsignSDK.InitCallback() {
            @Override
            public void onInitResult(InitResponse response) {
                Log.d("Dragon_face", "e签宝初始化结果: success=" + response.getSuccess() + "; code=" + response.getCode() + "; msg=" + response.getMsg());
                if (response.getSuccess()) { // 初始化成功
                    /*
                     * 人脸识别
                     */
                    EsignSDK.Companion.getInstance().faceVerify(faceAuthCode, new EsignSDK.FaceVerifyCallback() {
                        @Override
                        public void onFaceResult(FaceResultResponse response) {
                            Log.d("Dragon_face", "e签宝人脸验证结果: completed=" + response.getCompleted() + "; passed=" + response.getPassed() + "; errCode=" + response.getErrCode() + "; msg=" + response.getMsg());
                            // A null getCompleted() is handled like false, so such a result goes
                            // to the unfinished branch.
                            if (null != response.getCompleted() && response.getCompleted()) { // 验证完成
                                // A completed check passes only when getPassed() is true; null and
                                // false both count as failure.
                                if (null == response.getPassed() || !response.getPassed()) { // 验证失败
                                    String errCode = (null != response.getErrCode()) ? response.getErrCode() : "UNKNOWN";
                                    String msg = (null != response.getMsg()) ? response.getMsg() : "人脸验证未通过";
                                    try {
                                        // For example a missing code becomes UNKNOWN, which fails
                                        // parsing and is reported as 999998 with the message,
                                        // while a numeric code such as "1001" is reported as 1001.
                                        int code = Integer.parseInt(errCode);
                                        finishListener.onFinish(code, msg, null);

                                    } catch (NumberFormatException e) {
                                        finishListener.onFinish(999998, msg, null);
                                    }
                                } else {// 验证通过
                                    // On a pass the map mirrors the response: errCode and msg as
                                    // strings, passed and completed as booleans, both known to be
                                    // true here.
                                    WritableMap params = Arguments.createMap();
                                    params.putString("errCode", response.getErrCode());
                                    params.putBoolean("passed", response.getPassed());
                                    params.putString("msg", response.getMsg());
                                    params.putBoolean("completed", response.getCompleted());
                                    finishListener.onFinish(0, "人脸验证通过", params);

                                }
                            } else { // 验证未完成
                                // An unfinished check parses the same way but falls back to
                                // 999997, so each esign failure path has its own fallback code.
                                String errCode = (null != response.getErrCode()) ? response.getErrCode() : "UNKNOWN";
                                String msg = (null != response.getMsg()) ? response.getMsg() : "人脸验证未完成";
                                try {
                                    int code = Integer.parseInt(errCode);
                                    finishListener.onFinish(code, msg, null);
                                } catch (NumberFormatException e) {
                                    finishListener.onFinish(999997, msg, null);
                                }

                            }

                        }
                    });
                } else { // 初始化失败

                    // A missing init code defaults to the string 999999, which parses to the same
                    // value the catch uses, so a missing code and a non-numeric one both report
                    // 999999.
                    String code = (null != response.getCode()) ? response.getCode() : "999999";
                    String msg = (null != response.getMsg()) ? response.getMsg() : "SDK初始化失败";
                    Log.d("Dragon_face", "e签宝人脸初始化结果: code=" + code + "; msg=" + msg);
                    try {
                        finishListener.onFinish(Integer.parseInt(code), msg, null);
                    } catch (NumberFormatException e) {
                        finishListener.onFinish(999999, msg, null);
                    }
                }
            }
        });
    }
}
